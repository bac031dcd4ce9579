package gdi.game.overlay;

import gdi.game.MoveableWorld;

/**
 * This button toggles the display of the associated panel.
 */
public class PanelButton extends ToggleButton {

	private Panel panel;

	/**
	 * Constructs a button with a default size of 150*30 using the specified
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
	 * @param event
	 *        The event getting called on action, can be null.
	 */
	public PanelButton(MoveableWorld world, int x, int y, String text, String id, EventHandler event) {
		this(world, x, y, 150, 30, text, id, event);
	}
	
	/**
	 * Constructs a button using the specified parameters.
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
	 * @param event
	 *        The event getting called on action, can be null.
	 */
	public PanelButton(MoveableWorld world, int x, int y, int width, int height, String text, String id,
		EventHandler event) {
		// Group 0 is used when no group is given.
		this(world, x, y, width, height, text,0, id, event);
	}
	
	/**
	 * Constructs a button using the specified parameters.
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
	 * @param group
	 *        The group identifier for this toggles to be able to deselect others. "Radiobutton"-behaviour.
	 * @param id
	 *        The id of the widget used to inquire the state later on.
	 * @param event
	 *        The event getting called on action, can be null.
	 */
	public PanelButton(MoveableWorld world, int x, int y, int width, int height, String text, long group, String id,
		EventHandler event) {
		super(world, x, y, width, height, text, group, id, event);
	}
	
	/**
	 * Returns the associated panel that this button should make visible.
	 * 
	 * @return the associated panel
	 */
	public Panel getPanel() {
		return panel;
	}
	
	/**
	 * Sets the panel this button should make visible.
	 * 
	 * @param panel the associated panel
	 */
	public void setPanel(Panel panel) {
		this.panel = panel;
	}
	
	/**
	 * Will make the associated panel visible if button is selected, and hide it
	 * otherwise.
	 * 
	 * @see gdi.game.overlay.Widget#notifyEvent(gdi.game.overlay.Widget.State)
	 */
	@Override
	protected void notifyEvent(State currentState) {
		// Runs after super so any state change it makes is seen when visibility is decided.
		super.notifyEvent(currentState);
		updatePanelVisibility();
	}
	
	protected void updatePanelVisibility() {
		if (panel != null) {
			// The panel shows only while the button is both selected and enabled. Disabling a
			// selected button hides it.
			if (isSelected() && !isDisabled()) {
				panel.show();
			} else {
				panel.hide();
			}
		}
	}
	
	@Override
	public void update(double deltaTime, double time) {
		super.update(deltaTime, time);
		// Visibility is synced every update, so the panel follows the selection even when it
		// changes without an event. Repeated hide() calls cost nothing once the panel is hidden.
		updatePanelVisibility();
	}
	
	@Override
	public String toString() {
		// The panel's own toString adds its chain of parents on further lines.
		return super.toString()+", panel=["+panel+"]";
	}
}
