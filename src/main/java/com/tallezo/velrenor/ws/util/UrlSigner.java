package com.tallezo.velrenor.ws.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Signs a URL with a key: the signature is the URL-safe Base64 HMAC-SHA1 of path?query, appended
 * as the last parameter "signature".
 */
public class UrlSigner {

	private final byte[] key;

	public UrlSigner(String key) throws Exception {
		this.key = key.getBytes("UTF-8");
	}

	/**
	 * @return path?query&amp;signature=...
	 */
	public String signRequest(String path, String query) throws Exception {
		String resource = path + "?" + query;
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] sig = mac.doFinal(resource.getBytes("UTF-8"));
		String signature = new String(Base64.encodeBase64(sig), "US-ASCII").replace('+', '-').replace('/', '_');
		return resource + "&signature=" + signature;
	}
}
