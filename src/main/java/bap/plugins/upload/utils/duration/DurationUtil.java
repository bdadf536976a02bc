/*
 * Reports the duration of an audio or video file as a decimal string, or an empty string when the
 * file's extension is not in the recognised lists or its media info can't be read. The File
 * overload checks that the file exists and checks its extension, then reads the duration through
 * the JAVE Encoder. The upload overload first copies the uploaded item to a randomly named file
 * under a temp folder relative to the working directory. It then delegates to the File overload
 * and starts an UploadTempThread that deletes that copy shortly after.
 */
package bap.plugins.upload.utils.duration;

import bap.core.logger.LoggerBox;

import it.sauronsoftware.jave.Encoder;
import it.sauronsoftware.jave.EncoderException;
import it.sauronsoftware.jave.MultimediaInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;

public class DurationUtil {
    /**
     * Only the file's suffix is lowercased before it is compared, so entries here must stay
     * lowercase and comma-separated with no spaces.
     */
    private static String videoSuffixes = "wmv,asf,asx,rm,rmvb,mpg,mpeg,mpe,3gp,mov,mp4,m4v,avi,dat,mkv,flv,vob";
    private static String audioSuffixes = "au,aiff,vqf,cd,ape,mp3,realaudio,wma,midi,wav";

    private DurationUtil(){

        throw new IllegalStateException("Utility class");
    }
    // 根据文件获取音视频时长
    public static String get(File file) {
        if (!file.exists()) {
            LoggerBox.EXCEPTION_LOGGER.record("文件不存在:" + file.getAbsolutePath());
            throw new RuntimeException("文件不存在:" + file.getAbsolutePath());
        }
        // For a name with no dot, lastIndexOf gives -1 and substring(0) yields the whole name, so
        // "README" becomes the suffix and fails the list check.
        int lastIndexOf = file.getName().lastIndexOf('.');
        String suffix = file.getName().substring(lastIndexOf + 1);
        try {
            if (Arrays.asList((videoSuffixes + "," + audioSuffixes).split(",")).contains(suffix.toLowerCase())) {
                Encoder encoder = new Encoder();
                MultimediaInfo m = encoder.getInfo(file);
                String duration = Long.toString(m.getDuration());
                LoggerBox.DEBUG_LOGGER.info("获取音视频文件时长:" + duration);
                return duration;
            }
            LoggerBox.DEBUG_LOGGER.info(suffix + " 不是音视频文件格式!");
            return "";
        } catch (EncoderException e) {
            LoggerBox.EXCEPTION_LOGGER.record("DurationUtil Encoder Exception", e);
            return "";
        }
    }

    public static String get(Optional<FileItem> itemOptional) {
        if (itemOptional.isPresent()) {
            try {
                FileItem fileItem = itemOptional.get();
                String name = fileItem.getName();
                int lastIndexOf = name.lastIndexOf('.');
                String suffix = name.substring(lastIndexOf + 1);
                if (Arrays.asList((videoSuffixes + "," + audioSuffixes).split(",")).contains(suffix.toLowerCase())) {
                    // A random UUID keeps concurrent uploads from sharing a temp file, and the
                    // original suffix is kept so the File overload accepts the copy.
                    File targetFile = new File("temp/" + UUID.randomUUID() + '.' + suffix);
                    if (!(targetFile.getParentFile().exists())) {
                        targetFile.mkdirs();
                    }
                    try (InputStream is = fileItem.getInputStream()) {
                        Files.copy(is, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    String duration = DurationUtil.get(targetFile);
                    // 临时文件保存一个固定周期时间后删除temp文件夹下临时文件
                    new UploadTempThread(targetFile.getAbsolutePath()).start();
                    return duration;
                }
            } catch (IOException e) {
                LoggerBox.EXCEPTION_LOGGER.record("DurationUtil IO Exception", e);
            }
        }
        return "";
    }
}
