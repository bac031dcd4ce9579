/*
 * Checked exception for a token that fails verification; it takes no detail, a message, or a
 * message with its cause.
 */
package gdi.util.network.jwt;

/**
 * A token that fails verification.
 */
public class VerifyException extends Exception {

	private static final long serialVersionUID = 3283745810446478021L;

	public VerifyException() {
	}

	public VerifyException(String message) {
		super(message);
	}

	public VerifyException(String message, Throwable cause) {
		super(message, cause);
	}
}
