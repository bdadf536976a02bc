/*
 * Turns a numeric policy code into a folder path, and can create that folder by passing the path
 * to FileUtil.createFolder.
 */
package bap.plugins.upload.utils.filePolicy;

import bap.util.file.FileUtil;
import bap.util.rule.generator.FolderNameGenerator;

import java.io.File;

public class FolderPolicy {
    /**
     * 根据文件夹生成策略规则生成文件夹
     * @param folderPolicy
     * @param rootPath
     * @return
     */
    public static File generateFolderByPolicy(String folderPolicy,String rootPath){
        return FileUtil.createFolder(generatePathByPolicy(folderPolicy,rootPath));
    }

    /**
     * 根据规则生成文件夹相对路径
     * @param folderPolicy
     * @param rootPath
     * @return
     */
    public static String generatePathByPolicy(String folderPolicy,String rootPath){
        String path = "";
        FolderNameGenerator generator = new FolderNameGenerator();
        generator.setRootPath(rootPath);
        // Codes are trimmed first, so " 2 " matches. "1", "2" and "3" pass year, year/month and
        // year/month/day date patterns, joined with the platform separator, to the generator built
        // on rootPath. A null code throws NullPointerException.
        if (folderPolicy.trim().equals("1")) {
            generator.setPolicy("DateRule");
            path = generator.generateName("yyyy");
        } else if (folderPolicy.trim().equals("2")) {
            generator.setPolicy("DateRule");
            path = generator.generateName("yyyy" + File.separator + "MM");
        } else if (folderPolicy.trim().equals("3")) {
            generator.setPolicy("DateRule");
            path = generator.generateName("yyyy" + File.separator + "MM" + File.separator + "dd");
        } else {
            // Any other code, including an empty one, returns rootPath unchanged.
            path = rootPath;
        }
        return path;
    }
}
