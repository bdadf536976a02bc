package bap.util.file;

import java.io.File;

/**
 * BAP平台替身: 文件工具
 */
public class FileUtil {

	public static File createFolder(String path) {
		File folder = new File(path);
		folder.mkdirs();
		return folder;
	}
}
