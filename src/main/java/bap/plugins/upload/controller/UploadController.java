/*
 * Serves attachment REST endpoints under /rest/upload. Upload, cancel, download and the existence
 * check are passed to FileUploadUtils, listing goes through AttachRowService, and the two OSS
 * endpoints hand the raw servlet request and response to AliyunOssUtil. Image preview first
 * resolves an Attachment from the Redis cache or the database. It then opens a stream chosen by
 * attachType and copies it to the response. JSON endpoints catch every exception, log it and
 * answer 500 with a body holding statusCode and errorMessage.
 */
package bap.plugins.upload.controller;

import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.plugins.upload.domain.AttachBlobEntity;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.service.AttachRowService;
import bap.plugins.upload.utils.aliyun.AliyunOssUtil;
import bap.plugins.upload.utils.builder.FileUploadUtils;
import bap.plugins.upload.utils.minio.MinioUtil;
import bap.plugins.upload.utils.redis.Constant;
import bap.plugins.upload.utils.redis.RedisUtil;
import bap.util.rest.RESTUtil;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("baseUploadController")
@RequestMapping("/rest/upload")
public class UploadController extends BaseController {
	/**
	 * Does the storage work for upload, cancel, download and check; the controller only sets
	 * headers and wraps the results.
	 */
	@Autowired
	FileUploadUtils utils;
	@Autowired
	private MinioUtil minioUtil;
	@Autowired
	private AliyunOssUtil aliyunOssUtil;
	@Autowired
	AttachRowService attachRowService;

	/**
	 * 上传
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/", method = RequestMethod.POST)
	public void upload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The Attachment describing the stored file is built first, so the CORS headers and JSON
		// body are written only if this call returns without throwing.
		Attachment attach = utils.upload(request);
		response.setHeader("Access-Control-Allow-Origin", "*"); // 解决跨域问题
        response.setHeader("Access-Control-Allow-Methods", "POST");
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Allow-Headers", "Origin, No-Cache, X-Requested-With, If-Modified-Since, Pragma, Last-Modified, Cache-Control, Expires, Content-Type, X-E4M-With");
		// The body is the Attachment's own toJSONString output, written straight to the writer
		// rather than returned as a ResponseEntity.
		response.getWriter().print(attach.toJSONString());
	}

	/**
	 * 取消文件上传
	 * 
	 * @param dbid
	 * @return
	 */
	@RequestMapping(value = "/cancel/{dbid}")
	public ResponseEntity<String> cancel(@PathVariable String dbid) {
		try {
			utils.cancelFileUpload(dbid);
			// On success the body is an empty JSON object, so callers rely only on the 200 status.
			JSONObject result = new JSONObject();
			return new ResponseEntity<String>(result.toString(), HttpStatus.OK);
		} catch (Exception e) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			LoggerBox.EXCEPTION_LOGGER.record("附件删除出现异常！", e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 文件下载
	 * 
	 * @param dbid 附件DBID
	 * @throws Exception
	 */
	@RequestMapping(value = "/download/{dbid}")
	public void download(@PathVariable String dbid, HttpServletResponse response, HttpServletRequest request)
			throws Exception {
		utils.download(dbid, response, request);
	}

	/**
	 * 文件检查
	 * 
	 * @param dbid 附件DBID
	 */
	@RequestMapping(value = "/check_download/{dbid}")
	public ResponseEntity<String> check_download(@PathVariable String dbid, HttpServletRequest request) {
		// The physical path of the web root is passed along so the check can locate files stored
		// on local disk.
		String webPath = request.getSession().getServletContext().getRealPath("/");
		try {
			boolean exsits = utils.check(dbid, webPath);
			JSONObject result = new JSONObject();
			// A missing file is reported with the same 500 status and body shape as a thrown
			// exception, differing only in errorMessage.
			if (!exsits) {
				result.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", "文件不存在");
				return new ResponseEntity<String>(result.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
			}
			return new ResponseEntity<String>(result.toString(), HttpStatus.OK);
		} catch (Exception e) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			LoggerBox.EXCEPTION_LOGGER.record("附件检查出现异常！", e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 图片预览
	 * @param imgId
	 * @param response
	 * @param request
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	@RequestMapping("/previewImg/{imgId}")
	public void previewImg(@PathVariable String imgId, HttpServletResponse response, HttpServletRequest request)
			throws Exception {
		// The content type is always image/jpeg, whatever the stored format.
		response.setContentType("image/jpeg");
		String webpath = request.getSession().getServletContext().getRealPath("/");
		// Drops the last character of the web root path before the stored fileName is appended
		// directly to it.
		webpath = webpath.substring(0, webpath.length() - 1);
		// The Redis copy is tried first, keyed by Constant.UPLOAD_KEY followed by the id, and the
		// database is read only when the cache yields nothing.
		String json = RedisUtil.get(Constant.UPLOAD_KEY + imgId);
		Attachment attch = JSON.parseObject(json, Attachment.class);
		if(ObjectUtils.isEmpty(attch)){
			attch = baseDao.get(Attachment.class, imgId);
		}
		if (attch != null) {
			String type = attch.getAttachType();
			OutputStream os = response.getOutputStream();
			InputStream is = null;
			// attachType picks the source: "1" a file under the web root, "0" a database blob, "2"
			// a MinIO object in the attachment's own bucket, "3" an OSS object fetched through a
			// temporary URL. Any other value leaves the stream null, so nothing is copied.
			if ("1".equals(type)) {
				if (!Files.exists(Paths.get(webpath + attch.getFileName()))) {
					System.out.println("图片文件不存在!");
					return;
				}
				is = Files.newInputStream(Paths.get(webpath + attch.getFileName()));
			} else if ("0".equals(type)) {
				is = baseDao.get(AttachBlobEntity.class, attch.getBlobEntityId()).getAttachContent().getBinaryStream();
			} else if ("2".equals(type)) {
				is = minioUtil.download(attch.getBucketName(), attch.getFileName());
			}else if("3".equals(type)){
				// Unlike the MinIO case, the bucket comes from the OSS utility's configuration,
				// not from the attachment record.
				URL url = aliyunOssUtil.getTempURL(aliyunOssUtil.getBucketName(), attch.getFileName());
				is = url.openStream();
			}
			// The copy works in 512-byte chunks: a 1300-byte image is written as 512, 512 and then
			// 276 bytes, and the loop ends when read returns -1.
			byte[] buff = new byte[512];
			int bytesRead;
			try {
				if (is != null) {
					while ((bytesRead = is.read(buff)) > 0) {
						os.write(buff, 0, bytesRead);
					}
				}
			} finally {
				if (is != null){
					is.close();
				}
				if (os != null){
					os.close();
				}
			}
		}
	}

	/**
	 * 根据实体类名、属性名与实体ID，查询该属性对应的附件列表
	 * 
	 * @param className
	 * @param fieldName
	 * @param entityId
	 * @return
	 */
	@RequestMapping(value = "/{className}/{fieldName}/{entityId}")
	public ResponseEntity<String> list_data(@PathVariable String className, @PathVariable String fieldName,
			@PathVariable String entityId) {
		try {
			List<Attachment> list = attachRowService.getAttachmentList(className, fieldName, entityId);
			JSONObject result = new JSONObject();
			JSONArray arr = new JSONArray();
			// Writing at index arr.length() appends each attachment in list order. Because
			// Attachment implements JSONString, org.json inserts its toJSONString output as a
			// nested object, giving {"data":[...]}.
			list.forEach(att -> arr.put(arr.length(), att));
			result.put("data", arr);
			return new ResponseEntity<String>(result.toString(), HttpStatus.OK);
		} catch (Exception e) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			LoggerBox.EXCEPTION_LOGGER.record("附件查询出现异常！", e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	/**
	 * 获取oss 服务端签名直传请求接口
	 * @param request
	 * @param response
	 * @return
	 */
	@ResponseBody
	@GetMapping(value = "ossGetSign", name = "oss服务端签名直传请求接口")
    public ResponseEntity<String> ossGetSign(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The signing data built by the OSS utility is returned as a normal GET success
            // response. Any failure is logged and turned into a generic REST error.
            return RESTUtil.GET.ok(aliyunOssUtil.ossGetSign(request, response));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("oss回调方法出现异常", e);
            return RESTUtil.GET.error(e);
        }
    }
	
	/**
	 * oss 服务端签名直传并设置上传回调接口
	 * @param request
	 * @param response
	 * @return
	 */
	@ResponseBody
	@PostMapping(value = "ossCallBack", name = "oss服务端签名直传并设置上传回调接口")
	public ResponseEntity<String> ossCallBack(HttpServletRequest request, HttpServletResponse response) {
        try {
            return RESTUtil.POST.ok(aliyunOssUtil.ossCallBack(request, response));
        } catch (Exception e) {
            JSONObject json = new JSONObject();
            // On failure the callback answers with a small code/msg JSON, and its string length is
            // set as Content-Length before the error response is built.
            json.put("code", "500");
            json.put("msg", "oss回调方法出现异常");
            response.setHeader("Content-Length", String.valueOf(json.toString().length()));
            LoggerBox.EXCEPTION_LOGGER.record("oss回调方法出现异常", e);
            return RESTUtil.POST.error(json.toString());
        }
    }
}
