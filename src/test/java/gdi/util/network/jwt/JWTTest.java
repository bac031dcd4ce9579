/*
 * Tests JWT encoding and verification through both the instance and the static forms, the
 * rejection of a wrong signature, issuer or audience and of malformed, expired and
 * not-yet-accepted tokens, and the JWTClaims accessors across a JSON round trip.
 */
package gdi.util.network.jwt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import gdi.util.network.Json;

class JWTTest {

	private static Json claims() {
		Json c = new Json();
		c.put("sub", "ada");
		return c;
	}

	@Test
	void roundTripWithIssuerAndAudience() throws Exception {
		// Verifying with the same instance checks the issuer gdi and the audience values chat and
		// web.
		JWT jwt = new JWT("secret", "gdi", "chat", "web");
		JWTClaims claims = jwt.verifyToken(jwt.encodeToken(claims()));
		assertEquals("ada", claims.getSubject());
		assertEquals("gdi", claims.getIssuer());
		assertEquals(List.of("chat", "web"), claims.getAudience());
		// Encoding adds an ID, an expiry in the future and an issue time no later than now, none
		// of which the input claims had.
		assertNotNull(claims.getID());
		assertTrue(claims.getExpirationTime().after(new Date()));
		assertFalse(claims.getIssuedAt().after(new Date()));
		// renewing: the verified claims hold their times as Double and are signed again
		assertEquals("ada", jwt.verifyToken(jwt.encodeToken(claims)).getSubject());

		// the static forms: no audience, and verification without an issuer
		String token = JWT.encodeToken(claims(), "secret", "gdi");
		assertEquals(3, token.split("\\.").length);
		// Verifying with only the secret accepts a token that names an issuer.
		assertEquals("gdi", JWT.verifyToken(token, "secret").getIssuer());
		assertEquals("ada", JWT.verifyToken(JWT.encodeToken(Map.of("sub", "ada"), "secret", "gdi"), "secret").getSubject());
	}

	@Test
	void rejectsWrongTokens() {
		String token = new JWT("secret", "gdi", "chat").encodeToken(claims());
		// A wrong secret fails as InvalidSignatureException, while a wrong issuer or an audience
		// outside chat and web fails as VerifyException.
		assertThrows(InvalidSignatureException.class, () -> JWT.verifyToken(token, "other"));
		assertThrows(VerifyException.class, () -> new JWT("secret", "else").verifyToken(token));
		assertThrows(VerifyException.class, () -> new JWT("secret", "gdi", "mail").verifyToken(token));
		assertThrows(VerifyException.class, () -> JWT.verifyToken(" ", "secret"));
		// Malformed tokens, with only two parts or an undecodable part, just have to throw some
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> JWT.verifyToken("a.b", "secret"));
		assertThrows(RuntimeException.class, () -> JWT.verifyToken("e30.!!!.x", "secret"));

		// An expiry of minus ten seconds produces a token that is already expired when encoded,
		// and the exception carries that past time.
		Options expired = new Options().setExpirySeconds(-10);
		String old = new JWT("secret", expired).encodeToken(claims());
		ExpiredException e = assertThrows(ExpiredException.class, () -> JWT.verifyToken(old, "secret"));
		assertTrue(e.getExpiration().before(new Date()));

		// A negative not-valid-before leeway yields a token that verification rejects with
		// VerifyException.
		Options notYet = new Options().setNotValidBeforeLeeway(-60);
		String future = new JWT("secret", notYet).encodeToken(claims());
		assertThrows(VerifyException.class, () -> JWT.verifyToken(future, "secret"));
	}

	@Test
	void claimsSettersAndGetters() {
		JWTClaims c = new JWTClaims();
		c.putSubject("ada");
		c.putIssuer("gdi");
		c.putID("1");
		c.putAudience("chat", "web");
		c.putIsAdmin(true);
		// 2_000_000_000_000 ms is a whole number of seconds, so equality after the round trip
		// holds whether the claim keeps seconds or milliseconds.
		c.putExpirationTime(new Date(2_000_000_000_000L));
		JWTClaims back = JWTClaims.fromJson(c.toString());
		assertEquals("ada", back.getSubject());
		assertEquals("gdi", back.getIssuer());
		assertEquals("1", back.getID());
		assertEquals(List.of("chat", "web"), back.getAudience());
		// putIsAdmin stores its value under the key admin, which the generic getBoolean reads
		// back.
		assertTrue(back.getBoolean("admin"));
		assertEquals(new Date(2_000_000_000_000L), back.getExpirationTime());
	}
}
