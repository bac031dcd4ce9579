/*
 * Verifies a token in a fixed order: split into three parts, decode and parse them, recompute the
 * MAC, then check the time claims, issuer and audience. The signature is checked first, so a
 * forged token fails there even when it is expired. Both ends share the MAC code with JWTSigner,
 * and the secret, audience and issuer are fixed per instance.
 */
package gdi.util.network.jwt;

import gdi.util.network.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Checks a token's signature, its time claims, its issuer and its audience.
 */
public class JWTVerifier {

	private final byte[] secret;
	private final String[] audience;
	private final String issuer;

	/**
	 * A null issuer, and a null or empty audience, are not checked.
	 */
	public JWTVerifier(byte[] secret, String[] audience, String issuer) {
		this.secret = secret;
		this.audience = audience;
		this.issuer = issuer;
	}

	public JWTClaims verify(String token) throws NoSuchAlgorithmException, InvalidKeyException,
			IllegalStateException, IOException, SignatureException, VerifyException {
		// The limit of -1 keeps trailing empty parts, so "a.b." gives three parts with an empty
		// signature, which then fails the signature check.
		String[] parts = token.split("\\.", -1);
		if (parts.length != 3)
			throw new IllegalStateException("Wrong number of segments: " + parts.length);

		Json header;
		JWTClaims claims;
		Long exp;
		Long nbf;
		try {
			header = Json.fromJson(decode(parts[0]));
			claims = JWTClaims.fromJson(decode(parts[1]));
			// an empty part parses to no map at all, and these reads fail on it
			header.containsKey("alg");
			exp = claims.getLong("exp");
			nbf = claims.getLong("nbf");
		} catch (RuntimeException e) {
			// Any parse or read failure of the header or claims is reported as an IOException.
			throw new IOException("Invalid token part", e);
		}
		byte[] signature = decodeBytes(parts[2]);

		Algorithm algorithm;
		try {
			// A missing alg becomes the string "null", which no constant matches, so it is
			// reported as an unsupported algorithm.
			algorithm = Algorithm.valueOf(String.valueOf(header.getString("alg")));
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException("Unsupported algorithm " + header.getString("alg"));
		}
		byte[] expected;
		try {
			expected = JWTSigner.mac(secret, algorithm, parts[0] + "." + parts[1]);
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
			// Key and algorithm problems reach the caller with their own types; only other
			// security errors are wrapped.
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		// MessageDigest.isEqual compares arrays of different lengths as unequal, and its run time
		// does not depend on where the bytes differ.
		if (!MessageDigest.isEqual(expected, signature))
			throw new SignatureException("Invalid signature");

		long now = System.currentTimeMillis() / 1000L;
		// A token expires at the exp second itself: with exp = 1000 it is rejected at now = 1000.
		if (exp != null && now >= exp)
			throw new ExpiredException("Expired token", exp);
		// With nbf = 970, the token is accepted from now = 970 on.
		if (nbf != null && now < nbf)
			throw new VerifyException("Token not valid yet");

		if (issuer != null && !issuer.equals(claims.getIssuer()))
			throw new VerifyException("Wrong issuer: " + claims.getIssuer());
		if (audience != null && audience.length > 0) {
			List<String> tokenAudience = claims.getAudience();
			// One shared value between the token's audience and the configured one is enough; a
			// token without an audience fails when an audience is configured.
			if (tokenAudience == null || Collections.disjoint(tokenAudience, Arrays.asList(audience)))
				throw new VerifyException("Wrong audience: " + tokenAudience);
		}
		return claims;
	}

	private static String decode(String part) throws IOException {
		return new String(decodeBytes(part), StandardCharsets.UTF_8);
	}

	private static byte[] decodeBytes(String part) throws IOException {
		try {
			// The URL-safe decoder accepts parts with or without padding; any other character is
			// reported as an IOException.
			return Base64.getUrlDecoder().decode(part);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid base64url part", e);
		}
	}
}
