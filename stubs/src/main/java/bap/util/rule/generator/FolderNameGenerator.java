package bap.util.rule.generator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * BAP平台替身: 文件夹名生成器, DateRule策略为 根路径 + 分隔符 + 按格式的当天日期
 */
public class FolderNameGenerator {

	private String rootPath;

	private String policy;

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public String generateName(String datePattern) {
		if (!"DateRule".equals(policy)) {
			throw new IllegalStateException("未知的文件夹生成策略: " + policy);
		}
		return rootPath + File.separator + new SimpleDateFormat(datePattern).format(new Date());
	}
}
