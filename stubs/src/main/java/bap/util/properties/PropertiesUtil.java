package bap.util.properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * BAP平台替身: 读取classpath上properties文件中的值;
 * 系统属性中以文件名为键给出路径时, 读取该路径的文件
 */
public class PropertiesUtil {

	public static String getValue(String file, String key) {
		String path = System.getProperty(file);
		Properties properties = new Properties();
		try (InputStream in = path != null ? new FileInputStream(path)
				: PropertiesUtil.class.getClassLoader().getResourceAsStream(file)) {
			if (in != null) {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return properties.getProperty(key);
	}
}
