package gdi.game.overlay;

import gdi.game.MoveableWorld;

/**
 * A widget displaying read only text with support for multiline
 * text using \n for new lines.
 */
public class Label extends TextWidget {
	/**
	 * Constructs a Label with a default size of 150*30 using the specified
	 * parameters.
	 * 
	 * @param world
	 *        An instance of the World "this" updatable is added to
	 * @param x
	 *        The x position relative to the parent overlay in pixel.
	 * @param y
	 *        The y position relative to the parent overlay in pixel.
	 * @param text
	 *        The text, tooltip and variable name this widget uses.
	 * @param id
	 *        The id of the widget used to inquire the state later on.
	 */
	public Label(MoveableWorld world, int x, int y, String text, String id) {
		// The default 150x30 size matches the button default.
		this(world, x, y, 150, 30, text, id);
	}
	
	/**
	 * Constructs a Label with a default size of 150*30 using the specified
	 * parameters.
	 * 
	 * @param world
	 *        An instance of the World "this" updatable is added to
	 * @param x
	 *        The x position relative to the parent overlay in pixel.
	 * @param y
	 *        The y position relative to the parent overlay in pixel.
	 * @param text
	 *        The text, tooltip and variable name this widget uses.
	 */
	public Label(MoveableWorld world, int x, int y, String text) {
		// Without an id, the label's state cannot be looked up by id later.
		this(world, x, y, 150, 30, text, null);
	}
	
	/**
	 * Constructs a Label using the specified parameters.
	 * 
	 * @param world
	 *        An instance of the World "this" updatable is added to
	 * @param x
	 *        The x position relative to the parent overlay in pixel.
	 * @param y
	 *        The y position relative to the parent overlay in pixel.
	 * @param width
	 *        The width of the widget in pixel.
	 * @param height
	 *        The height of the widget in pixel.
	 * @param text
	 *        The text, tooltip and variable name this widget uses.
	 */
	public Label(MoveableWorld world, int x, int y, int width, int height, String text) {
		// Labels built with an explicit size also have no id.
		this(world, x, y, width, height, text, null);
	}
	
	/**
	 * Constructs a Label using the specified parameters.
	 * 
	 * @param world
	 *        An instance of the World "this" updatable is added to
	 * @param x
	 *        The x position relative to the parent overlay in pixel.
	 * @param y
	 *        The y position relative to the parent overlay in pixel.
	 * @param width
	 *        The width of the widget in pixel.
	 * @param height
	 *        The height of the widget in pixel.
	 * @param text
	 *        The text, tooltip and variable name this widget uses.
	 * @param id
	 *        The id of the widget used to inquire the state later on.
	 */
	public Label(MoveableWorld world, int x, int y, int width, int height, String text, String id) {
		// A label never has an event handler; every constructor ends here with null.
		super(world, x, y, width, height, text, id, null);
	}
	
	/**
	 * Shortcut of {@link TextWidget#isMultiline()}
	 * 
	 * @return Whenever the object is displayed in multiple lines.
	 */
	@Override
	public boolean isMultiline() {
		// These overrides only delegate to TextWidget and add no behaviour.
		return super.isMultiline();
	}

	@Override
	public void setMultiline(boolean multiline) {
		super.setMultiline(multiline);
	}
}
