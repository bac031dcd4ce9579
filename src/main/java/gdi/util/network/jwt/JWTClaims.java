/*
 * Claim set for tokens, built on Json: helper methods write the registered claim names (jti, sub,
 * iss, exp, nbf, iat, aud) and read them back. Time claims are written as whole seconds since the
 * epoch. They are read back through getLong, which truncates the Double produced by parsing, and
 * are then scaled to a Date in milliseconds.
 */
package gdi.util.network.jwt;

import gdi.util.network.Json;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class JWTClaims extends Json{

	public JWTClaims() {		
	}
	
	public JWTClaims(Json copy) {
		super(copy);
	}
	
	public JWTClaims(URL url) {
		super(url);
	}
		
	private JWTClaims(String json){
		super(json);
	}
	
	public String putID(String id) {
		return put("jti", id);
	}

	public String putSubject(String subject) {
		return put("sub", subject);
	}

	public String putIssuer(String issuer) {
		return put("iss", issuer);
	}

	/**
	 * Milliseconds are truncated to whole seconds, so 1500 ms is stored as 1. A previous value that
	 * is not a Long, such as a Double read from JSON, gives null.
	 */
	public java.util.Date putExpirationTime(java.util.Date date) {
		return toDate(put("exp", date.getTime() / 1000L));
	}

	public java.util.Date putExpirationTimeInSeconds(long seconds) {
		// The time is relative to now: if now is 1000 s and seconds is 60, exp becomes 1060.
		seconds = System.currentTimeMillis()/1000L + seconds; 
		return toDate(put("exp", seconds));
	}

		public java.util.Date putNotBefore(java.util.Date date) {
		return toDate(put("nbf", date.getTime() / 1000L));
	}

	public java.util.Date putNotBeforeInSeconds(long seconds) {
		seconds = System.currentTimeMillis()/1000L + seconds; 
		return toDate(put("nbf", seconds));
	}

	public java.util.Date putIssuedAt(java.util.Date date) {
		return toDate(put("iat", date.getTime() / 1000L));
	}

	// previous claim value in seconds, or null if the claim was not set
	private static java.util.Date toDate(Long seconds) {
		return seconds == null ? null : new java.util.Date(1000L * seconds);
	}

	public List<String> putAudience(String audience) {
		List<String> l = new ArrayList<>();
		l.add(audience);
		put("aud", audience);
		return l;
	}

	public java.util.List<String> putAudience(String... audience) {
		return putAudience(Arrays.asList(audience));
	}

	public java.util.List<String> putAudience(java.util.List<String> audience) {
		return put("aud", audience);
	}

	public Boolean putIsAdmin(boolean admin) {
		// The boolean boxes to Boolean, so the Boolean overload returns the previous value only if
		// it was a Boolean.
		return put("admin", admin);
	}

	public java.util.Date getExpirationTime() {
		return getDate("exp");
	}

	public java.util.Date getNotBefore() {
		return getDate("nbf");
	}

	public java.util.Date getIssuedAt() {
		return getDate("iat");
	}

	protected java.util.Date getDate(String key) {
		// A parsed 1700.9 truncates to 1700 seconds, which gives a Date of 1700000 ms.
		Long l = getLong(key);
		if (l == null) {
			return null;
		}
		return new java.util.Date(l*1000L);
	}

	public String getIssuer() {
		return getString("iss");
	}

	public String getSubject() {
		return getString("sub");
	}

	public String getID() {
		return getString("jti");
	}

	@SuppressWarnings("unchecked")
	public java.util.List<String> getAudience() {
		// aud may be a single string or a list. A string is wrapped as a one-element list, and a
		// missing or otherwise typed value gives null.
		String a = getString("aud");
		if (a != null) {
			List<String>r = new ArrayList<>();
			r.add(a);
			return r;
		}
		return getList("aud");
	}

	public static JWTClaims fromJson(String json){
		return new JWTClaims(json);
	}
	
}
