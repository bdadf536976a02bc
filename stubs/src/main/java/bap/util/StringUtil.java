package bap.util;

import org.apache.commons.lang.StringUtils;

/**
 * BAP平台替身: 字符串工具
 */
public class StringUtil {

	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.isNotBlank(str);
	}

	public static boolean isNotEmpty(String str) {
		return StringUtils.isNotEmpty(str);
	}
}
