package bap.util.rest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * BAP平台替身: REST应答工具
 */
public class RESTUtil {

	public static class GET {

		public static ResponseEntity<String> ok(Object body) {
			return new ResponseEntity<String>(String.valueOf(body), HttpStatus.OK);
		}

		public static ResponseEntity<String> error(Object body) {
			Object message = body instanceof Throwable ? ((Throwable) body).getMessage() : body;
			return new ResponseEntity<String>(String.valueOf(message), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	public static class POST extends GET {
	}
}
