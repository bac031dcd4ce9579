/*
 * Verification error wrapping a java.security.InvalidKeyException under the fixed message "Invalid
 * Key".
 */
package gdi.util.network.jwt;

public class InvalidKeyException extends VerifyException {

	private static final long serialVersionUID = -5352514095308800645L;

	InvalidKeyException(java.security.InvalidKeyException cause) {
		super("Invalid Key", cause);
	}
}
