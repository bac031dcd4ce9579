/*
 * Verification error wrapping a SignatureException as its cause under the fixed message "Invalid
 * Signature".
 */
package gdi.util.network.jwt;

import java.security.SignatureException;

public class InvalidSignatureException extends VerifyException {

	private static final long serialVersionUID = -5352514095308800655L;

	InvalidSignatureException(SignatureException cause) {
		super("Invalid Signature", cause);
	}
}
