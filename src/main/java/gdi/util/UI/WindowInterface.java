package gdi.util.UI;

/**
 * A window showing the content of a world.
 */
public interface WindowInterface {

	void setTitle(String title);

	/**
	 * Opens the window.
	 */
	void show();

	/**
	 * Requests a redraw of the content; may be called from any thread.
	 */
	void setNeedsDisplay();

	/**
	 * @return the width of the drawing area
	 */
	int getWidth();

	/**
	 * @return the height of the drawing area
	 */
	int getHeight();

	/**
	 * Resizes the drawing area.
	 */
	void setSize(int width, int height);

	/**
	 * Limits the size of the drawing area.
	 */
	void setMaximumSize(int width, int height);

	void setLocationToCenter();
}
