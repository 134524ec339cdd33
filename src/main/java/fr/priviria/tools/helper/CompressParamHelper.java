/*
 * Turns a request parameter into a short token for a URL: the UTF-8 text is deflated, then
 * Base64-encoded with the URL alphabet and no padding.
 */
package fr.priviria.tools.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

public class CompressParamHelper {

	private CompressParamHelper() {
	}

	/**
	 * Deflates the UTF-8 text, then encodes it in URL-safe Base64 without padding.
	 */
	public static String encodeParam(String param) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the deflater finishes the compressed stream, so the bytes are read only after
		// the try block.
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
			deflater.write(param.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
	}

}
