/*
 * Builds signed tokens of the form header.payload.signature. The header names the algorithm by its
 * enum name, the options add time claims in whole seconds, and the MAC is taken over the encoded
 * header and payload joined by a dot. encode and mac are package-level helpers that JWTVerifier
 * reuses, so a token made here is checked against the same bytes.
 */
package gdi.util.network.jwt;

import gdi.util.network.Json;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs claims into a token: header.payload.signature, each part base64url without padding.
 */
public class JWTSigner {

	private final byte[] secret;

	public JWTSigner(byte[] secret) {
		this.secret = secret;
	}

	public String sign(Json claims, Options options) {
		// Without an algorithm in the options, HS256 is used.
		Algorithm algorithm = options.getAlgorithm() == null ? Algorithm.HS256 : options.getAlgorithm();
		Json header = new Json();
		header.put("typ", "JWT");
		header.put("alg", algorithm.name());

		Json payload = new Json(claims);
		// Times are in seconds since the epoch. With now = 1000, an expiry of 60 gives exp = 1060,
		// and a leeway of 30 gives nbf = 970.
		long now = System.currentTimeMillis() / 1000L;
		if (options.getExpirySeconds() != null)
			payload.put("exp", now + options.getExpirySeconds());
		if (options.getNotValidBeforeLeeway() != null)
			payload.put("nbf", now - options.getNotValidBeforeLeeway());
		if (options.isIssuedAt())
			payload.put("iat", now);
		if (options.isJwtId())
			payload.put("jti", UUID.randomUUID().toString());

		String content = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
				+ encode(payload.toString().getBytes(StandardCharsets.UTF_8));
		try {
			// The signature covers the encoded text, not the raw JSON, so the verifier can
			// recompute it from the token's first two parts.
			return content + "." + encode(mac(secret, algorithm, content));
		} catch (GeneralSecurityException e) {
			// A missing algorithm or a rejected key surfaces as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	static String encode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	static byte[] mac(byte[] secret, Algorithm algorithm, String content) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(algorithm.macName);
		mac.init(new SecretKeySpec(secret, algorithm.macName));
		return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
	}
}
