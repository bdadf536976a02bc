/*
 * Takes a multipart upload, validates the first matching file part and stores it in one of four
 * backends picked by the saveType form field (0 database blob, 1 folder under the web root, 2
 * Minio bucket, 3 OSS bucket), recording an Attachment through AttachmentService. upload delegates
 * to saveFiles, which parses the request, collects the form fields, selects the file part and
 * dispatches to the matching saveFile2* method. download and check load the attachment from Redis
 * first, fall back to the database, and branch on attachType using the same four codes. Suffix and
 * size limits are reread from contextVariables.properties for each file part checked.
 */
package bap.plugins.upload.utils.builder;

import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.plugins.upload.domain.AttachBlobEntity;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.service.AttachmentService;
import bap.plugins.upload.utils.aliyun.AliyunOssUtil;
import bap.plugins.upload.utils.duration.DurationUtil;
import bap.plugins.upload.utils.filePolicy.FolderPolicy;
import bap.plugins.upload.utils.minio.MinioUtil;
import bap.plugins.upload.utils.policy.FileNamePolicy;
import bap.plugins.upload.utils.redis.Constant;
import bap.plugins.upload.utils.redis.RedisUtil;
import bap.util.properties.PropertiesUtil;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * baseDao, used by download and check as the fallback when Redis returns nothing, is inherited
 * from BaseService.
 */
@Service
public class FileUploadUtils extends BaseService {

    /**
     * Creates the attachment record for every backend and deletes records when an upload is
     * cancelled.
     */
    @Autowired
    private AttachmentService attachmentService;

    /**
     * Supplies the bucket name, upload and download for storage type 2.
     */
    @Autowired
    private MinioUtil minioUtil;
    /**
     * Storage type 3; download shuts its client down after each OSS transfer.
     */
    @Autowired
    private AliyunOssUtil aliyunOssUtil;

    /**非法后缀*/
    public static final String PROPERTIES_NOTUPLOADSUFFIX = "upload_not_suffix";
    /**合法后缀*/
    public static final String PROPERTIES_UPLOADSUFFIX_WHITELIST = "upload_suffix_whitelist";
    /**上传文件大小限制*/
    public static final String PROPERTIES_UPLOADFILE_MAXSIZE = "upload_file_maxsize";


    /**
     * 文件上传
     *
     * @param request HttpServletRequest
     * @return 附件
     * @throws Exception 异常
     */
    @Transactional
    public Attachment upload(HttpServletRequest request) throws Exception {
        // Record writes in the chosen backend method join this transaction, so with Spring's
        // defaults an unchecked exception thrown after the record is saved rolls it back.
        return saveFiles(request);
    }

    //取消上传
    @Transactional
    public void cancelFileUpload(String dbids) {
        // Ids are split on bare commas without trimming; "a,,b" yields "a", "" and "b", each
        // passed to delAttachment in turn.
        String[] idArr = dbids.split(",");
        Arrays.asList(idArr).stream().forEach(
                s -> attachmentService.delAttachment(s)
        );

    }


    /**
     * 接收上传的文件
     *
     * @param request request
     * @return 附件
     */
    private Attachment saveFiles(HttpServletRequest request) throws Exception {

        //创建一个工厂方法类
        DiskFileItemFactory factory = new DiskFileItemFactory();

        //判断在内存中能存放物理文件的最大值  单位为字节
        factory.setSizeThreshold(1024);

        // With the 1024-byte threshold set above, parts larger than 1 KB are buffered to temporary
        // files rather than kept in memory.
        ServletFileUpload sfu = new ServletFileUpload(factory);

        //解析request
        List<FileItem> fileItems = sfu.parseRequest(request);
        //接收表单参数
        Map<String, String> param = fileItems.stream().filter(
                item -> item.isFormField() && item.getFieldName() != null
        ).collect(Collectors.toMap(
                FileItem::getFieldName, v -> v.getString()
        ));
        //获取保存参数
        String folder = param.get("folder");    //文件夹路径
        // Any of these fields may be absent and read as null; the toMap collector above throws
        // IllegalStateException if a form field name repeats.
        String plicyType = param.get("plicyType");     //命名规则
        // Only the strings 0 to 3 are accepted; any other value, including a missing field,
        // reaches the final else and throws.
        String saveType = param.get("saveType");       //保存类型 0：数据库存储，1：硬盘存取，2：Minio存取，3：阿里云OSS存取
        String folderPolicy = param.get("folderPolicy");//文件夹生成规则
        // Compared against the uploaded file's extension by case-insensitive substring search; for
        // example "jpg,png" with extension "PNG" finds index 4 and accepts the part.
        String fileExt = param.get("fileExt");     //文件后缀
        // When this is "1" and duration is blank, the backend methods measure the length with
        // DurationUtil; a supplied duration is stored unchanged.
        String durationFlag = param.get("durationFlag"); //是否获取音频时长
        String duration = param.get("duration");     //时长

        //获取web项目路径
        String webRealPath = request.getSession().getServletContext().getRealPath("/").replaceAll("\\\\", "/");
        // Cuts the last character so the web root plus a folder starting with "/" has a single
        // separator, e.g. "/opt/app/" becomes "/opt/app" before "/upload" is appended.
        webRealPath = webRealPath.substring(0, webRealPath.length() - 1);

        //保存文件
        Attachment att = null;
        //过滤非文本框，然后判断文件名是否为空
        Optional<FileItem> itemOptional = fileItems.stream().filter(
                item -> {
                    // The stream is lazy, so suffix and size checks run only on file parts up to
                    // the first accepted one; a failing check throws out of findFirst and aborts
                    // the upload, while later parts are never examined.
                    if (!item.isFormField()) {
                        int index = -1;//判断文件后缀存在位置 索引
                        checkFileSuffix(item.getName());//校验允许上传的文件类型
                        checkFileSize(item.getSize());//校验文件大小
                        if (StringUtils.isBlank(fileExt)) {
                            // Any value other than -1 accepts the part; 1 serves as the marker for
                            // "no extension filter".
                            index = 1;//后缀为空不做处理
                        } else {
                            // Text after the last dot; a name without a dot yields the whole name.
                            String ext = item.getName().substring(item.getName().lastIndexOf(".") + 1);
                            index = fileExt.toUpperCase().indexOf(ext.toUpperCase()); //判断文件后缀存在索引
                        }
                        // A blank name, as sent by an empty file input, rejects the part even when
                        // the extension matched.
                        return StringUtils.isNotBlank(item.getName()) && index != -1;
                    }
                    return false;
                }
        ).findFirst();

        // folder is required for every saveType because it is dereferenced here before the type is
        // examined.
        folder = folder.replaceAll("\\\\", "/");
        if ("1".equals(saveType)) {
            // Disk storage only: the joined path is normalized and must stay under the web root,
            // so a folder like "/../etc" resolves outside it and throws.
            if (!Paths.get(webRealPath + folder).normalize().startsWith(Paths.get(webRealPath))) {
                throw new RuntimeException("\u65e0\u6548\u7684\u6587\u4ef6\u5939\u8def\u5f84\uff0c\u53c2\u6570folder\u3002");
            }
            // Passes both the absolute target directory and the relative folder; the latter is
            // used to cut the relative path that gets recorded.
            att = saveFile2Disk(itemOptional, webRealPath + folder, plicyType, folder, folderPolicy, durationFlag, duration);
        } else if ("0".equals(saveType)) {
            att = saveFile2DataBase(itemOptional, durationFlag, duration);
        } else if ("2".equals(saveType)) {
            att = saveFile2Minio(itemOptional, plicyType, folder, folderPolicy, durationFlag, duration);
        } else if ("3".equals(saveType)) {
            att = saveFile2Oss(itemOptional, plicyType, folder, folderPolicy, durationFlag, duration);
        } else {
            throw new RuntimeException("\u65e0\u6548\u7684\u4fdd\u5b58\u7c7b\u578b\uff0c\u53c2\u6570saveType\u3002");
        }
        // att stays null when no file part was selected, since each backend returns null for an
        // empty Optional.
        return att;
    }


    /**
     * 文件重命名
     *
     * @param file     原文件
     * @param savePath 保存路径
     * @return File
     */
    private File reName(File file, String savePath) {
        // Finds an unused name in savePath by appending a counter in parentheses before the
        // extension.
        String fileName = file.getName();
        String realName = fileName.lastIndexOf('.') == -1 ? fileName : fileName.substring(0, fileName.lastIndexOf('.'));
        // suffixName keeps the dot, or is empty when the name has none.
        String suffixName = fileName.substring(realName.length());
        int i = 1;
        while (file.exists()) {
            // Strips the previous "(n)" before adding the next one, so "a.txt" becomes "a(1).txt",
            // then "a(2).txt" rather than "a(1)(2).txt"; an original "b(x).txt" likewise becomes
            // "b(1).txt".
            if (realName.contains("(") && realName.contains(")")) {
                realName = realName.substring(0, realName.lastIndexOf('('));
            }
            realName = realName + "(" + i + ")";
            file = new File(savePath + '/' + realName + suffixName);
            i++;
        }
        return file;
    }

    /**
     * 文件保存到硬盘
     *
     * @param itemOptional 项目资源
     * @param webRealPath  web根路径
     * @param plicyType    重命名规则
     * @param pathName     文件夹生成的路径
     * @param folderPolicy 文件夹生成规则
     * @return 附件
     * @throws Exception 异常
     */
    private Attachment saveFile2Disk(Optional<FileItem> itemOptional, String webRealPath, String plicyType, String pathName, String folderPolicy, String durationFlag, String duration) throws Exception {

        //按照命名策略生成文件夹
        File filemk = FolderPolicy.generateFolderByPolicy(folderPolicy, webRealPath);
        // The folder policy may add subfolders, so the directory actually created replaces the
        // incoming path.
        webRealPath = filemk.getAbsolutePath().replaceAll("\\\\", "/");
        // Keeps the absolute path from the first occurrence of the relative folder onward, e.g.
        // "/opt/app/upload/a/b" with "/upload" gives "/upload/a/b".
        pathName = webRealPath.substring(webRealPath.indexOf(pathName));

        Attachment att = null;
        if (itemOptional.isPresent()) {
            FileItem item = itemOptional.get();
            //重命名
            File newFile = FileNamePolicy.reName(new File(item.getName()), plicyType);
            String newName = newFile.getName();
            File file = new File(webRealPath + '/' + newName);
            //文件覆盖命名(n)
            file = reName(file, webRealPath);
            newName = file.getName();
            //写入磁盘
            itemOptional.get().write(file);
            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                realDuration = DurationUtil.get(file);
            }
            // Stores the client name stripped of any path, the name used on disk, the relative
            // folder and the byte length as a string.
            att = attachmentService.saveAttachment(getRealName(item.getName()), newName, pathName, file.length() + "", realDuration);
        }

        return att;
    }

    /**
     * 文件保存到数据库
     *
     * @param itemOptional 项目资源
     * @return 附件
     * @throws Exception
     */
    private Attachment saveFile2DataBase(Optional<FileItem> itemOptional, String durationFlag, String duration) throws Exception {
        Attachment att = null;
        if (itemOptional.isPresent()) {
            String name = getRealName(itemOptional.get().getName());
            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                // Measured from the uploaded part itself, since nothing is written to disk on this
                // path.
                realDuration = DurationUtil.get(itemOptional);
            }
            // The part's content stream is handed to the service to be stored in the database.
            att = attachmentService.saveAttachment(name, realDuration, itemOptional.get().getInputStream());
        }

        return att;
    }

    /**
     * 文件保存到Minio
     *
     * @param itemOptional 项目资源
     * @param plicyType    重命名规则
     * @param folder       文件夹生成的路径
     * @param folderPolicy 文件夹生成规则
     * @return 附件
     * @throws Exception 异常
     */
    @Transactional
    public Attachment saveFile2Minio(Optional<FileItem> itemOptional, String plicyType, String folder, String folderPolicy, String durationFlag, String duration) throws Exception {
        Attachment att = null;
        if (itemOptional.isPresent()) {
            FileItem item = itemOptional.get();
            String originName = item.getName();
            // The File serves only as a name carrier for FileNamePolicy; nothing is created on
            // disk.
            File file = new File(originName);
            LoggerBox.DEBUG_LOGGER.info("\u6587\u4ef6\u539f\u540d\u79f0:" + originName);

            //按照命名策略生成文件夹
            String folderPath = folder + FolderPolicy.generatePathByPolicy(folderPolicy, "");
            LoggerBox.DEBUG_LOGGER.info("\u6587\u4ef6\u5939\u8def\u5f84:{}", folderPath);

            //重命名
            File newFile = FileNamePolicy.reName(file, plicyType);
            String reName = newFile.getName();

            //存取对象名称（存取地址）
            String objectName = getRealName(folderPath) + "/" + reName;
            // getRealName keeps only the last segment of folderPath, so folderPath "upload/a/b"
            // and new name "x.png" give object name "b/x.png".
            LoggerBox.DEBUG_LOGGER.info("\u5bf9\u8c61\u540d\u79f0\uff1a{}", objectName);

            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                realDuration = DurationUtil.get(itemOptional);
            }
            //文件保存进数据
            String bucketName = minioUtil.getBucketName();
            long size = item.getSize();
            // The record is saved before the object is uploaded, using the size reported for the
            // part as the stored size.
            att = attachmentService.saveAttachment2Minio(getRealName(originName), reName, bucketName, objectName, String.valueOf(size), realDuration);

            //上传文件
            minioUtil.upload(item.getInputStream(), objectName, size, item.getContentType());
        }
        return att;
    }

    /**
     * Normalizes backslashes and returns the text after the last slash, so "C:\docs\a.txt" becomes
     * "a.txt"; a name without slashes is returned unchanged.
     */
    private String getRealName(String name) {
        name = name.replaceAll("\\\\", "/");
        if (name.lastIndexOf("/") != -1) {
            name = name.substring(name.lastIndexOf("/") + 1, name.length());
        }
        return name;
    }

    /**
     * 文件下载
     *
     * @param attachId 附件Id
     * @param response response
     */
    public void download(String attachId, HttpServletResponse response, HttpServletRequest request) {

        response.setCharacterEncoding("utf-8");
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        //web根目录
        String webpath = request.getSession().getServletContext().getRealPath("/");
        // Cached attachments are tried first, keyed by the upload prefix plus the id.
        String json = RedisUtil.get(Constant.UPLOAD_KEY + attachId);
        Attachment at = JSON.parseObject(json, Attachment.class);
        // When the cache yields no object, the attachment is read from the database.
        if (ObjectUtils.isEmpty(at)) {
            at = baseDao.get(Attachment.class, attachId);
        }

        try {

            long fileLength = Long.valueOf(at.getSize());

            response.setContentType("application/octet-stream;");

            // The name's GBK bytes are reinterpreted as ISO-8859-1 so the header carries the
            // GBK-encoded bytes of non-ASCII names.
            String fileName = new String(at.getAttachName().getBytes("GBK"), "ISO8859-1");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(fileLength));

            // Branches on the same codes used at upload: 0 blob, 1 disk, 2 Minio, 3 OSS.
            if ("0".equals(at.getAttachType())) {
                bis = new BufferedInputStream(baseDao.get(AttachBlobEntity.class, at.getBlobEntityId()).getAttachContent().getBinaryStream());
            } else if ("1".equals(at.getAttachType())) {
                // Disk files are opened at the web root joined with the stored fileName.
                bis = new BufferedInputStream(new FileInputStream(webpath + "/" + at.getFileName()));
            } else if ("2".equals(at.getAttachType())) {
                bis = new BufferedInputStream(minioUtil.download(at.getBucketName(), at.getFileName()));
            } else if ("3".equals(at.getAttachType())) {
                bis = new BufferedInputStream(aliyunOssUtil.download(at.getBucketName(), at.getFileName()));
            }

            bos = new BufferedOutputStream(response.getOutputStream());
            // Copies in 2048-byte chunks until read returns 0 or -1.
            byte[] buff = new byte[2048];
            int bytesRead;
            while ((bytesRead = bis.read(buff)) > 0) {
                bos.write(buff, 0, bytesRead);
            }
        } catch (Exception e) {
            // Checked exceptions from streaming are rethrown unchecked.
            throw new RuntimeException(e);
        } finally {

            // Close failures are ignored so that both streams get closed; closing bos also flushes
            // its buffered tail to the response.
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException e) {
                }

            if (bos != null)
                try {
                    bos.close();
                } catch (IOException e) {
                }

            // Runs whether or not the copy succeeded, shutting the OSS client down after every OSS
            // download.
            if (at != null && "3".equals(at.getAttachType()) && aliyunOssUtil.getOssClient() != null) {
                aliyunOssUtil.getOssClient().shutdown();
            }
        }
    }

    /**
     * 校验附件
     *
     * @param id      附件Id
     * @param webPath web项目跟目录
     * @return boolean
     */
    public boolean check(String id, String webPath) {
        String json = RedisUtil.get(Constant.UPLOAD_KEY + id);
        Attachment at = JSON.parseObject(json, Attachment.class);

        if (ObjectUtils.isEmpty(at)) {
            at = baseDao.get(Attachment.class, id);
        }
        boolean res = true;
        // Only disk attachments are checked for existence; every other type returns true.
        if ("1".equals(at.getAttachType())) {
            res = Files.exists(Paths.get(webPath + "/" + at.getFileName()));
        }
        return res;
    }

    /**
     * 校验文件后缀
     *
     * @param name 文件名
     */
    private void checkFileSuffix(String name) {
        //获取白名单配置中得后缀名称 upload_suffix_whitelist
        String whitelist = PropertiesUtil.getValue("contextVariables.properties", PROPERTIES_UPLOADSUFFIX_WHITELIST);

        // A blank or missing whitelist allows every suffix.
        if (StringUtils.isNotBlank(whitelist)) {
            whitelist = whitelist.toLowerCase();
            name = name.toLowerCase();
            // Both sides are lowercased and the whitelist is split on commas with surrounding
            // spaces, so "jpg, PNG" accepts "photo.png"; a name without a dot is compared as a
            // whole.
            String ext = name.substring(name.lastIndexOf(".") + 1);
            //判断是否合法后缀
            if (!Arrays.asList(whitelist.split("\\s*,\\s*")).contains(ext)) {
                throw new RuntimeException("\u65e0\u6cd5\u4e0a\u4f20\u7684\u6587\u4ef6\u7c7b\u578b\uff1a" + whitelist);
            }
        }
    }

    /**
     * 校验上传文件大小
     *
     * @param fileSize 文件大小
     */
    private void checkFileSize(long fileSize) {
        String maxSize = PropertiesUtil.getValue("contextVariables.properties", PROPERTIES_UPLOADFILE_MAXSIZE);
        // A blank setting disables the limit; otherwise the value is a byte count, so "1048576"
        // rejects a 1048577-byte file, and a non-numeric value throws NumberFormatException.
        if (StringUtils.isNotBlank(maxSize)) {
            long maxSizeLng = Long.valueOf(maxSize);
            if (fileSize > maxSizeLng) {
                throw new RuntimeException("\u6587\u4ef6\u8d85\u51fa\u6700\u5927\u6587\u4ef6\u5927\u5c0f\uff1a" + maxSize);
            }
        }
    }

    /**
     * 上传文件oss
     */
    @Transactional
    public Attachment saveFile2Oss(Optional<FileItem> itemOptional, String plicyType, String folder, String folderPolicy, String durationFlag, String duration) throws Exception {
        // Follows the Minio path step for step, except that the upload call passes no size or
        // content type.
        Attachment att = null;
        if (itemOptional.isPresent()) {
            FileItem item = itemOptional.get();
            String originName = item.getName();
            File file = new File(originName);
            LoggerBox.DEBUG_LOGGER.info("\u6587\u4ef6\u539f\u540d\u79f0:" + originName);

            //按照命名策略生成文件夹
            String folderPath = folder + FolderPolicy.generatePathByPolicy(folderPolicy, "");
            LoggerBox.DEBUG_LOGGER.info("\u6587\u4ef6\u5939\u8def\u5f84:{}", folderPath);

            //重命名
            File newFile = FileNamePolicy.reName(file, plicyType);
            String reName = newFile.getName();

            //存取对象名称（存取地址）
            String objectName = getRealName(folderPath) + "/" + reName;
            LoggerBox.DEBUG_LOGGER.info("\u5bf9\u8c61\u540d\u79f0\uff1a{}", objectName);

            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                realDuration = DurationUtil.get(itemOptional);
            }
            //文件保存进数据
            String bucketName = aliyunOssUtil.getBucketName();
            long size = item.getSize();
            // The record is saved before the OSS upload below, with the part's reported size.
            att = attachmentService.saveAttachment2Oss(getRealName(originName), reName, bucketName, objectName, String.valueOf(size), realDuration);

            //上传阿里云文件
            aliyunOssUtil.upload(item.getInputStream(), objectName);

        }
        return att;
    }
}
