/*
 * Unchecked exception carrying only a message; Path throws it for edges that do not connect.
 */
package gdi.util.graphs;

public class InvalidValueException extends RuntimeException {

	private static final long serialVersionUID = 7807247180562332969L;

	public InvalidValueException(String message) {
		super(message);
	}
}
