package gdi.game.overlay;

import gdi.game.UpdatableObject;
import gdi.game.World;
import gdi.game.events.KeyEvent;
import gdi.game.events.MouseEvent;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The Overlay manager manages the position and updating of everything on
 * screen.
 */
public class OverlayManager implements UpdatableObject{
	private ArrayList<Panel> overlays = new ArrayList<Panel>();
	Widget activeElement;
	
	final World world;

	/**
	 * Hidden constructor, don't call!
	 */
	public OverlayManager(World world) {
		this.world = world;
	}

	/**
	 * Returns the overlay managers world instance.
	 * 
	 * @return
	 *         the overlay managers world instance.
	 */
	public World getWorld() {
		return world;
	}

	/**
	 * Draws all overlays on the screen.
	 * 
	 * @param gg
	 *        The graphics object to draw on.
	 */
	public void render(Graphics gg) {
		Graphics2D g = (Graphics2D)gg;
		AffineTransform originalTransform = g.getTransform();
		for(Panel o : overlays) {
			if(o.isVisible()) {
				// Constraints must run before getX/getY are read.
				o.applayConstraints();
				AffineTransform drawOffset = AffineTransform.getTranslateInstance(o.getX(), o.getY());
				
				// Each panel's transform starts from the original, so offsets never add up across
				// panels.
				AffineTransform toLocal = new AffineTransform(originalTransform);
				toLocal.concatenate(drawOffset);
				g.setTransform(toLocal);
				
				o.render(g);
			}
		}
		g.setTransform(originalTransform);
	}

	/**
	 * Adds an overlay to the manager.
	 * 
	 * @param o
	 *        The overlay to add.
	 */
	public void add(Panel o) {
		overlays.add(o);
	}

	/**
	 * Removes an overlay from the manager.
	 * 
	 * @param o
	 *        The overlay to remove.
	 * @return
	 *         Whenever the overlay was removed.
	 */
	public boolean remove(Panel o) {
		return overlays.remove(o);
	}

	/**
	 * Redraws the overlays based on the new contents of the window.
	 * 
	 * @param width
	 *        the new width of the window.
	 * @param height
	 *        the new height of the window.
	 */
	public void reconfigureWindowContex(int width, int height) {
		for(Panel o : overlays) {
			// Hidden panels are not laid out again until a later resize reaches them while
			// visible.
			if(o.isVisible()) o.resizedWindow(width, height);
		}
	}

	/**
	 * Notifies the overlays of a mouse event happening.
	 * 
	 * @param e
	 *        The mouse event wrapping an mouse event of either
	 *        left, right or middle button.
	 * @return
	 *         Whenever no other object should react to this event.
	 */
	public boolean recieveMouseEvent(MouseEvent e) {
		// While a press is in progress, leaving the element clears pressed and re-entering
		// restores it. Releasing outside cancels the press; releasing inside confirms it and
		// consumes the event.
		if(activeElement != null) {
			// Mouse is outside of the active element
			if(!activeElement.isInsideOverlay(e.x, e.y)) {
				if(activeElement.isPressed()) {
					activeElement.mouseDidLeaveWhileActive(e);
					activeElement.setPressed(false);
				}
				if(e.subType == MouseEvent.SubType.UP) {
					activeElement.activationWasCancled();
					activeElement = null;
				}
			} else {
				if(!activeElement.isPressed()) {
					activeElement.mouseDidReenterWhileActive(e);
					activeElement.setPressed(true);
				}
				if(e.subType == MouseEvent.SubType.UP) {
					activeElement.activationWasConfirmed();
					activeElement.setPressed(false);
					activeElement = null;
					return true;
				}
			}
		}
		// Panels are searched last-added first. render() draws in list order, so the last panel is
		// on top and gets input first.
		for(int i = overlays.size() - 1; i >= 0; i--) {
			Panel o = overlays.get(i);
			if(o.isInsideOverlay(e.x, e.y)) {
				boolean done = o.recieveMouseEvent(e);
				if(done) return true;
			}
		}
		// A press still in progress keeps the event from anything below the overlays.
		return activeElement != null;
	}

	/**
	 * Notifies all overlays of a keyboard event happening.
	 * 
	 * @param e
	 *        The key event that happened.
	 * @return
	 *         Whenever any overlay processed the event.
	 */
	public boolean recieveKeyEvent(KeyEvent e) {
		boolean ok = false;
		for(int i = overlays.size() - 1; i >= 0; i--) {
			Panel o = overlays.get(i);
			// Every panel sees each key event. One returning true does not stop the rest.
			ok |= o.recieveKeyEvent(e);
		}
		return ok;
	}

	private LinkedList<ToggleButton> toggles = new LinkedList<ToggleButton>();

	/**
	 * For internal use, may not be called from user code.
	 * <br>
	 * This method is called by {@link ToggleButton#setSelected(boolean)}.
	 * 
	 * @param t
	 *        The object modified.
	 */
	void changedToggleSelectState(ToggleButton t) {
		// Only an enabled toggle turning on clears the others in its group. The nested
		// setSelected(false) calls return here but do nothing, because those toggles are no longer
		// selected.
		if(t.isSelected() && !t.isDisabled()) {
			for(ToggleButton b : toggles) {
				if(b.hasSharedGroup(t) && b.isSelected() && b != t) {
					b.setSelected(false);
				}
			}
		}
	}

	/**
	 * For internal use, may not be called from user code.
	 * <br>
	 * This method is called by {@link Panel#add(OverlayObject)}.
	 * 
	 * @param t
	 *        The object modified.
	 */
	void addedToggle(ToggleButton t) {
		toggles.add(t);
	}

	/**
	 * For internal use, may not be called from user code.
	 * <br>
	 * This method is called by {@link Panel#remove(OverlayObject)}.
	 * 
	 * @param t
	 *        The object modified.
	 */
	void removedToggle(ToggleButton t) {
		toggles.remove(t);
	}
	
	@Override
	public void update(double deltaTime, double time) {
		for(Panel o : overlays) {
			if(o.isVisible()) o.update(deltaTime, time);
		}
	}
}
