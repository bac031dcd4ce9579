/*
 * Issues and checks signed tokens with one secret: each JWT holds signing options, an optional
 * issuer and audience, and a signer and verifier built from the same secret bytes. encodeToken
 * copies the claims, fills in iss and aud when they are absent, and signs them. verifyToken
 * rejects blank tokens and maps the verifier's checked exceptions to VerifyException subtypes or
 * RuntimeException. Every constructor chains to the byte[] one taking options, issuer and
 * audience.
 */
package gdi.util.network.jwt;

import gdi.util.network.Json;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JWT {

	public final Options options;
	public final String issuer;
	public final String[] audience;
	private final JWTSigner signer;
	private final JWTVerifier verifier;

	public JWT(String secret) {
		// String secrets become bytes in the platform default charset.
		this(secret.getBytes());
	}

	public JWT(byte[] secret) {
		this(secret, null);
	}

	public JWT(String secret, Options options) {
		this(secret.getBytes(), options);
	}

	public JWT(byte[] secret, Options options) {
		this(secret, options, null);
	}

	public JWT(String secret, String issuer, String... audience) {
		this(secret.getBytes(), issuer, audience);
	}

	public JWT(byte[] secret, String issuer, String... audience) {
		this(secret, null, issuer, audience);
	}

	public JWT(String secret, Options options, String issuer, String... audience) {
		this(secret.getBytes(), options, issuer, audience);
	}

	public JWT(byte[] secret, Options options, String issuer, String... audience) {
		// Null options mean the defaults: HS256, expiry after 86400 seconds, and issued-at and
		// token-ID claims turned on.
		if (options == null) {
			options = new Options();
			options.setAlgorithm(Algorithm.HS256);
			options.setExpirySeconds(86400); // 1 Day
			options.setIssuedAt(true);
			options.setJwtId(true);
		}
		this.options = options;
		this.issuer = issuer;
		this.audience = audience;
		this.signer = new JWTSigner(secret);
		this.verifier = new JWTVerifier(secret, audience, issuer);
	}

	public static String encodeToken(Json claims, String secret, String issuer) {
		// This resolves to the varargs constructor with an empty audience array, so no aud claim
		// is added.
		return new JWT(secret, issuer).encodeToken(claims);
	}

	public static String encodeToken(Map<String, Object> claims, String secret, String issuer) {
		if (claims == null)
			return null;
		try {
			
			// The claims are copied into a HashMap, the map type Json's constructor takes, so any
			// Map works.
			Constructor<?> constr = Json.class.getDeclaredConstructor(HashMap.class);
			// Json(HashMap) is protected, so reflection opens it; any reflection failure becomes
			// an IllegalStateException.
			constr.setAccessible(true);
			
			Json json = (Json) constr.newInstance(new HashMap<>(claims));
			
			return new JWT(secret, issuer).encodeToken(json);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {

			throw new IllegalStateException(e);
		}

	}
	
	public String encodeToken(Json claims) {
		// Works on a shallow copy, so the caller's claims never gain iss or aud keys.
		Json inClaims = new Json(claims);
		if (this.issuer != null) {
			if (!inClaims.containsKey("iss")) {
				inClaims.put("iss", this.issuer);
			}
		}
		if (this.audience != null) {
			// An empty audience array adds nothing, and claims that already hold aud keep their
			// own value.
			if (this.audience.length > 0 & !inClaims.containsKey("aud")) {
				List<String> list = Arrays.asList(this.audience);
				inClaims.put("aud", list);
			}
		}
		return this.signer.sign(inClaims, this.options);
	}

	public static JWTClaims verifyToken(String token, String secret) throws VerifyException {
		return new JWT(secret).verifyToken(token);
	}

	public JWTClaims verifyToken(String token) throws VerifyException {
		// Null, empty or all-whitespace tokens fail before the verifier runs.
		if (token == null || token.trim().equals(""))
			throw new VerifyException("No Token");
		try {
			return this.verifier.verify(token);
		} catch (java.security.InvalidKeyException e) {
			throw new InvalidKeyException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		} catch (SignatureException e) {
			throw new InvalidSignatureException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
