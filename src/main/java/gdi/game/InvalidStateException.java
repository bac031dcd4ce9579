package gdi.game;

/**
 * Exception to indicate an invalid state in a program using a World
 *
 */
public class InvalidStateException extends RuntimeException {

    /**
     * Fixed serial ID keeps serialized instances compatible while fields stay unchanged.
     */
    private static final long serialVersionUID = 7507428123685097900L;

    /**
     * Create the exception with a message
     * 
     * @param message Explanatory message
     */
    public InvalidStateException(String message) {
	super(message);
    }
}
