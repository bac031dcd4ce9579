package gdi.game.overlay;

import gdi.game.MoveableWorld;
import gdi.util.graphics.Image;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Represents a button widget.
 */
public class Button extends TextWidget {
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
	public Button(MoveableWorld world, int x, int y, String text, String id, EventHandler event) {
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
	public Button(MoveableWorld world, int x, int y, int width, int height, String text, String id,
		EventHandler event) {
		super(world, x, y, width, height, text, id, event);
		setBorder(true);
	}
	
	/**
	 * Shortcut of {@link TextWidget#isDisabled()}
	 * 
	 * @return Whenever user input is ignored - used to make the widget not
	 *         respond to anything.
	 */
	@Override
	public boolean isDisabled() {
		return super.isDisabled();
	}
	
	@Override
	public void setDisabled(boolean v) {
		super.setDisabled(v);
	}
	
	private Image imgNormal = null;
	private Image imgDown = null;
	private Image imgDisabled = null;
	
	/**
	 * Specified which background image to draw if the button is not pressed
	 * and not disabled.
	 * 
	 * @return the image
	 */
	public Image getImgNormal() {
		return imgNormal;
	}
	
	/**
	 * Specified which background image to draw if the button is not pressed
	 * and not disabled.
	 * 
	 * @param imgNormal the image to set
	 */
	public void setImgNormal(Image imgNormal) {
		this.imgNormal = imgNormal;
	}
	
	/**
	 * Specified which background image to draw if the button is pressed.
	 * 
	 * @return the image
	 */
	public Image getImgDown() {
		return imgDown;
	}
	
	/**
	 * Specified which background image to draw if the button is pressed.
	 * 
	 * @param imgDown the image to set
	 */
	public void setImgDown(Image imgDown) {
		this.imgDown = imgDown;
	}

	/**
	 * Specified which background image to draw if the button is disabled.
	 * 
	 * @return the image
	 */
	public Image getImgDisabled() {
		return imgDisabled;
	}
	
	/**
	 * Specified which background image to draw if the button is disabled.
	 * 
	 * @param imgDisabled the image to set
	 */
	public void setImgDisabled(Image imgDisabled) {
		this.imgDisabled = imgDisabled;
	}
	
	/**
	 * Method that defines whether or not the button is drawn clicked.
	 * 
	 * @return
	 *         Whenever the element is drawn clicked.
	 */
	protected boolean drawClicked() {
		// Selected toggles stay drawn as pressed after the mouse is released.
		return super.isPressed() || getState().isSelected();
	}
	
	/**
	 * Renders the middle layer of the object using transparency
	 * correctly.
	 * <br>
	 * Draws the image matching the current state, centered in the button.
	 */
	@Override
	protected void renderMiddleLayer(Graphics2D g) {
		// Disabled wins over pressed and selected. A state whose image is null draws nothing and
		// does not fall back to imgNormal.
		if(isDisabled()) {
			if(imgDisabled != null) {
				// Images are centered and drawn at their own size. A 100-pixel-wide image in a
				// 150-pixel button starts at x=25; a larger image gets a negative offset and
				// spills over both sides equally.
				g.drawImage(imgDisabled.getImage(), (getWidth() - imgDisabled.getWidth()) / 2, (getHeight() - imgDisabled.getHeight()) / 2, imgDisabled.getWidth(), imgDisabled.getHeight(), null);
			}
		} else if(drawClicked()) {
			if(imgDown != null) {
				g.drawImage(imgDown.getImage(), (getWidth() - imgDown.getWidth()) / 2, (getHeight() - imgDown.getHeight()) / 2, imgDown.getWidth(), imgDown.getHeight(), null);
			}
		} else {
			if(imgNormal != null) {
				g.drawImage(imgNormal.getImage(), (getWidth() - imgNormal.getWidth()) / 2, (getHeight() - imgNormal.getHeight()) / 2, imgNormal.getWidth(), imgNormal.getHeight(), null);
			}
		}
		// Called last so the text is painted over the background image.
		super.renderMiddleLayer(g);
	}
	
	@Override
	protected void renderForegroundLayer(Graphics2D g) {
		// This replaces the flat border from OverlayObject rather than adding to it.
		if(hasBorder()) {
			Color bc = getBorderColor();
			if(bc != null) {
				g.setColor(bc);
				// Raised while idle, sunken while drawClicked(); the -1 keeps the bevel inside the
				// width x height area.
				g.draw3DRect(0, 0, getWidth() - 1, getHeight() - 1, !drawClicked());
			}
		}
	}
}
