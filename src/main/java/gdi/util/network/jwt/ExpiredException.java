/*
 * Verification error carrying a token's expiration, stored in seconds since the epoch and returned
 * by getExpiration as a new Date in milliseconds.
 */
package gdi.util.network.jwt;

import java.util.Date;

public class ExpiredException extends VerifyException {

	private static final long serialVersionUID = 1701686917626323755L;
	private long expiration;

	ExpiredException(long expiration) {
		this.expiration = expiration;
	}

	ExpiredException(String message, long expiration) {
		super(message);
		this.expiration = expiration;
	}

	public Date getExpiration() {
		return new Date(expiration * 1000);
	}
}
