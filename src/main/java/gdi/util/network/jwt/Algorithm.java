package gdi.util.network.jwt;

/**
 * The signing algorithms, with the name the JDK's Mac knows them by.
 */
public enum Algorithm {
	HS256("HmacSHA256");

	public final String macName;

	Algorithm(String macName) {
		this.macName = macName;
	}
}
