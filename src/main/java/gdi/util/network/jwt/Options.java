/*
 * Mutable settings for token signing: the algorithm, expiry in seconds, a not-before leeway, and
 * whether to add issued-at and token-ID claims. Setters return this, so calls chain. Integer
 * fields that are never set stay null, and the flags default to false.
 */
package gdi.util.network.jwt;

public class Options {

	private Algorithm algorithm;
	private Integer expirySeconds;
	private Integer notValidBeforeLeeway;
	private boolean issuedAt;
	private boolean jwtId;

	public Algorithm getAlgorithm() {
		return this.algorithm;
	}

	public Options setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
		return this;
	}

	public Integer getExpirySeconds() {
		return this.expirySeconds;
	}

	public Options setExpirySeconds(Integer expirySeconds) {
		this.expirySeconds = expirySeconds;
		return this;
	}

	public Integer getNotValidBeforeLeeway() {
		return this.notValidBeforeLeeway;
	}

	public Options setNotValidBeforeLeeway(Integer notValidBeforeLeeway) {
		this.notValidBeforeLeeway = notValidBeforeLeeway;
		return this;
	}

	public boolean isIssuedAt() {
		return this.issuedAt;
	}

	public Options setIssuedAt(boolean issuedAt) {
		this.issuedAt = issuedAt;
		return this;
	}

	public boolean isJwtId() {
		return this.jwtId;
	}

	public Options setJwtId(boolean jwtId) {
		this.jwtId = jwtId;
		return this;
	}

}
