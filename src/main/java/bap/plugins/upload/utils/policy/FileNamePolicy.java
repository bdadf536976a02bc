/*
 * Builds a new name for a file in the same folder according to a policy, keeping its last
 * extension; only a File path is returned, and nothing on disk is renamed.
 */
package bap.plugins.upload.utils.policy;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.UUID;

/**
 * 文件重命名策略
 */

public class FileNamePolicy {

    /**
     * 根据策略对文件进行重命名
     * @param file
     * @param plicyType
     * @return
     */
    public static File reName(File file, String plicyType) {
        String fileName = file.getName();
        // The suffix keeps its dot and only the last extension counts: "a.tar.gz" gives ".gz", and
        // a name without a dot gives "".
        String suffixName = fileName.lastIndexOf(".") == -1 ? "" : fileName.substring(fileName.lastIndexOf("."));
        String newFileName;
        if (plicyType.equalsIgnoreCase("uuid")) {
            newFileName = UUID.randomUUID().toString() + suffixName;
        } else if (plicyType.equalsIgnoreCase("date")) {
            // A 17-digit timestamp to the millisecond plus three random digits; any policy other
            // than uuid or date falls back to System.nanoTime. plicyType must not be null.
            newFileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")) + random() + suffixName;
        } else {
            newFileName = System.nanoTime() + suffixName;
        }
        return new File(file.getParent(), newFileName);
    }



    private static String random(){
        //3位随机数
        String ran="";
        Random random = new Random();
        for(int i=0;i<3;i++){
            ran+=random.nextInt(10);
        }
        return  ran;
    }
}
