package gdi.game.overlay;

import gdi.game.InvalidStateException;
import gdi.game.MoveableWorld;
import gdi.game.events.KeyEvent;
import gdi.game.events.MouseEvent;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A basic overlay.
 * <br>
 * It only appears at around the correct place.
 */
public class Panel extends OverlayObject {
	private boolean modal = false;
	private boolean transparent = false;
	private boolean ignoreMouseEvents = false;

	/**
	 * Marks the panel as modal, meaning underlying panels will not recieve input.
	 * 
	 * @return Whenever an overlay is modal, all mouse and key events will be discarded.
	 */
	public boolean isModal() {
		return modal;
	}

	/**
	 * Marks the panel as modal, meaning underlying panels will not recieve input.
	 * 
	 * @param modal Whenever an overlay is modal, all mouse and key events will be discarded.
	 */
	public void setModal(boolean modal) {
		this.modal = modal;
	}

	/**
	 * This property results in every input aswell as drawings are handled pass-through
	 * but the children properly responding to events.
	 * 
	 * @return Whenever the panel should ignore all events.
	 */
	public boolean isTransparent() {
		return transparent;
	}

	/**
	 * This property results in every input aswell as drawings are handled pass-through
	 * but the children properly responding to events.
	 * 
	 * @param transparent Whenever the panel should ignore all events.
	 */
	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * This property results in every mouse input being handled pass-through,
	 * including the children.
	 * <br/>
	 * If you add children you should set this to false, otherwise the children won't be
	 * able to receive any mouse input.
	 * 
	 * @return Whenever the panel should ignore all mouse events.
	 */
	public boolean isIgnoreMouseEvents() {
		return ignoreMouseEvents;
	}

	/**
	 * This property results in every mouse input being handled pass-through,
	 * including the children.
	 * <br/>
	 * If you add children you should set this to false, otherwise the children won't be
	 * able to receive any mouse input.
	 * 
	 * @param ignoreMouse Whenever the panel should ignore all mouse events.
	 */
	public void setIgnoreMouseEvents(boolean ignoreMouse) {
		this.ignoreMouseEvents = ignoreMouse;
	}
	
	private LayoutManager layout = null;
	
	public LayoutManager getLayout() {
		return layout;
	}
	
	public void setLayout(LayoutManager layout) {
		this.layout = layout;
		if (this.layout != null) {
			// A new layout is applied at once with the panel's current size and children.
			this.layout.generateLayout(this, getWidth(), getHeight(), listObjects);
		}
	}

	private ArrayList<OverlayObject> listObjects = new ArrayList<OverlayObject>();
	private boolean isHidden;

	/**
	 * Constructs an empty Panel instance.
	 * 
	 * @param world
	 *        An instance of the World "this" updatable is added to
	 * @param x
	 *        The x position local to the parent.
	 * @param y
	 *        The y position local to the parent.
	 */
	public Panel(MoveableWorld world, int x, int y) {
		this(world, x, y, 100, 30);
	}

	/**
	 * Constructs a Panel instance with the specified parameters.
	 * 
	 * @param world
	 *        An instance of the World "this" updatable is added to
	 * @param x
	 *        The x position local to the parent.
	 * @param y
	 *        The y position local to the parent.
	 * @param width
	 *        The width of the object.
	 * @param height
	 *        The height of the object.
	 */
	public Panel(MoveableWorld world, int x, int y, int width, int height) {
		super(world, x, y, width, height);
	}

	/**
	 * Adds an overlay object to the layer.
	 * 
	 * @param object
	 *        The object to add.
	 */
	public void add(OverlayObject object) {
		// An object may belong to only one panel, so it must be removed before it is added
		// elsewhere.
		if(object.parent != null) {
			throw new InvalidStateException("An Overlay may only be parented to one Overlay");
		}
		object.parent = this;
		listObjects.add(object);
		if(object instanceof ToggleButton) {
			getManager().addedToggle((ToggleButton)object);
		}
	}

	/**
	 * Removes an overlay object from the layer.
	 * 
	 * @param object
	 *        The object to remove.
	 * @return
	 *         Whenever the object was removed.
	 */
	public boolean remove(OverlayObject object) {
		// The parent is cleared even when the object is not a child of this panel.
		object.parent = null;
		if(object instanceof ToggleButton) {
			getManager().removedToggle((ToggleButton)object);
		}
		return listObjects.remove(object);
	}

	/**
	 * Notifies all children of a mouse event, cascading the event
	 * until something responds to it...
	 * 
	 * @param e
	 *        The event that happened.
	 * @return
	 *         Whenever the event was processed in a way where other
	 * overlays must not receive this event.
	 */
	@Override
	public boolean recieveMouseEvent(MouseEvent e) {
		// Ignoring mouse events also shuts out the children, since they are never visited.
		if(!isVisible() || isIgnoreMouseEvents()) return false;
		
		boolean ok = super.recieveMouseEvent(e);
		// The loop works on a snapshot of the children, so a handler that adds or removes children
		// does not disturb it.
		Object[] array = listObjects.toArray();
		for(int i = array.length - 1; i >= 0; i--) {
			OverlayObject o = (OverlayObject) array[i];
			if(o.isInsideOverlay(e.x, e.y)) {
				// Each child receives its own copy of the event with the same fields.
				ok |= o.recieveMouseEvent(new MouseEvent(e.getWorld(), e.getSubType(), e.getX(), e.getY(), e.getLeft(), e.getMiddle(), e.getRight()));
			}
			// For anything but MOVE, the first child that handles the event ends the loop. MOVE
			// keeps going, so every overlapping child under the pointer sees hover movement.
			if(ok && e.getSubType() != MouseEvent.SubType.MOVE) return true;
		}
		if(ok) return true;
		
		// An unhandled event passes through only a transparent panel. Any other visible panel
		// under the pointer consumes it, modal or not.
		if(transparent) return false;
		
		if(modal) return true;
		
		return true;
	}

	/**
	 * Notifies all children of a key event.
	 * 
	 * @param e
	 *        The event that happened.
	 * @return
	 *         Whenever the event was processed in a way where other
	 * overlays must not receive this event.
	 */
	@Override
	public boolean recieveKeyEvent(KeyEvent e) {
		if(!isVisible()) return false;
		
		boolean ok = super.recieveKeyEvent(e);
		// Every child sees each key event. A child returning true does not stop the rest, and a
		// modal panel reports the event as handled even if no child did.
		for(OverlayObject o : listObjects) {
			ok |= o.recieveKeyEvent(e);
		}
		if(modal) return true;
		return ok;
	}
	
	@Override
	public void update(double deltaTime, double time) {
		super.update(deltaTime, time);
		for(OverlayObject o : listObjects) {
			o.update(deltaTime, time);
		}
	}
	
	@Override
	protected void renderBackgroundLayer(Graphics2D g) {
		// Transparent panels skip their background and border but still draw their children.
		if(!transparent) super.renderBackgroundLayer(g);
	}
	@Override
	protected void renderForegroundLayer(Graphics2D g) {
		if(!transparent) super.renderForegroundLayer(g);
	}

	@Override
	public void renderMiddleLayer(Graphics2D g) {
		AffineTransform originalTransform = g.getTransform();
		for(OverlayObject o : listObjects) {
			if(o.isVisible()) {
				// Constraints run before getX/getY are read, so the translation uses the
				// constrained position.
				o.applayConstraints();
				
				AffineTransform drawOffset = AffineTransform.getTranslateInstance(o.getX(), o.getY());
				
				AffineTransform toLocal = new AffineTransform(originalTransform);
				toLocal.concatenate(drawOffset);
				g.setTransform(toLocal);
				
				o.render(g);
			}
		}
		g.setTransform(originalTransform);
	}

	/**
	 * Redraws the overlay based on the new contents of the window.
	 * 
	 * @param width
	 *        the new width of the window.
	 * @param height
	 *        the new height of the window.
	 */
	public void resizedWindow(int width, int height) {
		// The layout is given the panel's own size, not the window size passed in.
		if(layout != null) layout.generateLayout(this, getWidth(), getHeight(), listObjects);
	}
	
	/**
	 * Will show the panel. Override to perform an 'open' animation for the panel.
	 *
	 */
	protected void doShow() {
		setVisible(true);
	}
	
	/**
	 * Makes this panel show. This will call {@link #doShow()}
	 */
	public final void show() {
		// isHidden starts false while the panel is visible. So show() on a new panel does nothing
		// until hide() has run once. Repeated calls run doShow/doHide only once per change.
		if (isHidden) {
			isHidden = false;
			doShow();
		}
	}
	
	/**
	 * Will hide the panel. Override to perform an 'close' animation for the panel.
	 *
	 */
	protected void doHide() {
		setVisible(false);
	}
	
	/**
	 * Makes this panel hidden. This will call {@link #doHide()}
	 */
	public final void hide() {
		if (!isHidden) {
			isHidden = true;
			doHide();
		}
	}
}
