package gdi.game.overlay;

import gdi.game.Drawable;
import gdi.game.MoveableWorld;
import gdi.game.events.KeyEvent;
import gdi.game.events.MouseEvent;
import gdi.game.overlay.constraints.Constraint;
import gdi.util.math.Vec2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.LinkedList;

/**
 * Super object for all overlays. 
 */
public abstract class OverlayObject extends Drawable {
	Panel parent;
	
	/**
	 * @return the position of the overlay, in the window. 
	 */
	Vec2D getWindowPosition() {
		// The window position sums locations up the parent chain. A panel at (100,50) holding a
		// child at (10,5) gives the child (110,55).
		if(parent != null) {
			Vec2D p2 = parent.getWindowPosition();
    		return location.add(p2);
		} else {
			return location;
		}
	}
	
	 /**
     * Translate a position relative to the Panel,
     * into screen (window space)
     * 
     * @param v the position to translate.
     * @return the translated position.
     */
    public Vec2D localToWindow(Vec2D v) {
    	// Adds the parent's window position, not this object's, so v is taken relative to the
    	// parent panel.
    	if(parent != null) {
			Vec2D p2 = parent.getWindowPosition();
    		return v.add(p2);
		} else {
			return v;
		}
    }
    
    /**
     * Translate a position relative to the screen (window space),
     * into space local to the panel.
     * 
     * @param v the position to translate.
     * @return the translated position.
     */
    public Vec2D windowToLocal(Vec2D v) {
    	if(parent != null) {
			Vec2D p2 = parent.getWindowPosition();
    		return v.sub(p2);
		} else {
			return v;
		}
    }
	
	protected Vec2D location;
	
	/**
	 * @return the x position of the overlay, local to the panel.
	 */
	public int getX() {
		// The cast truncates toward zero, so 3.7 becomes 3 and -0.5 becomes 0.
		return (int) location.x;
	}

	/**
	 * Sets the x position of the overlay, local to the panel.
	 * 
	 * @param x
	 *        The x position.
	 */
	public void setX(int x) {
		// The location is replaced with a new Vec2D rather than changed in place.
		location = new Vec2D(x, location.y);
	}

	/**
	 * @return the y position of the overlay local to the panel.
	 */
	public int getY() {
		return (int) location.y;
	}

	/**
	 * Sets the y position of the overlay local to the panel. 
	 * 
	 * @param y
	 *        The y position.
	 */
	public void setY(int y) {
		location = new Vec2D(location.x, y);
	}

	/**
	 * @return the position of the overlay local to the panel.
	 */
	public Vec2D getLocation() {
		return location;
	}

	/**
	 * Sets the position of the overlay local to the parent.
	 * 
	 * @param v
	 *        The new position of the object. 
	 */
	public void setLocation(Vec2D v) {
		this.location = v;
	}
	
	private int width, height;
	
	/**
	 * Returns the width of the overlay item.
	 * 
	 * @return the width of the overlay item.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Sets the width of the overlay item.
	 * 
	 * @param width
	 *        The new width.
	 */
	public void setWidth(int width) {
		// Only marks the layout as stale; the layout itself runs in a later update().
		setNeedsLayout();
		this.width = width;
	}

	/**
	 * Returns the height of the overlay item.
	 * 
	 * @return the height of the overlay item.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Sets the height of the overlay item.
	 * 
	 * @param height
	 *        The new height.
	 */
	public void setHeight(int height) {
		setNeedsLayout();
		this.height = height;
	}

	private Color backgroundColor = Color.LIGHT_GRAY;
	private Color borderColor = Color.BLACK;
	private boolean border = true;
	private boolean visible = true;
	private int cornerRadius;
	private boolean needsLayout;
	private Graphics2D lastRenderGraphics;

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Sets the background color of this panel. If null is chosen as the
	 * colour, no background will be rendered.
	 * 
	 * @param backgroundColor the backgroundColor to set
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Returns the border colour.
	 * 
	 * <br/>
	 * Defaults to: BLACK
	 * 
	 * @return
	 *         the border color.
	 */
	public Color getBorderColor() {
		return borderColor;
	}

	/**
	 * Sets the border colour.
	 * 
	 * @param borderColor
	 *        The border colour.
	 */
	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * Returns wether a border will be drawn around this object.
	 * 
	 * <br/>
	 * Defaults to: <em>true</em>
	 * 
	 * @return
	 *         Whenever a border is drawn around this object.
	 */
	public boolean hasBorder() {
		return border;
	}

	/**
	 * Sets whenever a border will be drawn around the overlay.
	 * 
	 * @param hasBorder
	 *        Whenever the object will have a border.
	 */
	public void setBorder(boolean hasBorder) {
		this.border = hasBorder;
	}

	/**
	 * Wenever the object should get rendered or not.
	 * 
	 * @return
	 *         Whenever the object is visible.
	 */
	public boolean isVisible() {
		return visible;
	}

	protected void setVisible(boolean visible) {
		// The callback fires only when visibility really changes.
		if (visible != this.visible) {
			this.visible = visible;
			didChangeVisibility();
		}
	}
	
	/** 
	 * Called by setVisible, only if the visibility changed.
	 */
	protected void didChangeVisibility() {
		
	}
	
	public void setNeedsLayout() {
		needsLayout = true;
	}
	
	/**
	 * Layout method to be overridden.
	 */
	protected void layout(Graphics2D g) {}

	/**
	 * Creates an empty Overlay element.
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
	public OverlayObject(MoveableWorld world, int x, int y, int width, int height) {
		super(world);
		// The manager is fixed at construction, and Panel.add registers toggles with it.
		this.manager = world.getOverlayManager();
		this.location = new Vec2D(x, y);
		this.width = width;
		this.height = height;
	}

	private final OverlayManager manager;
	
	/**
	 * Returns the current overlay manager.
	 * 
	 * @return the overlaymanager.
	 */
	public OverlayManager getManager() {
		return manager;
	}

	/**
	 * Returns wether or not the specified position is inside the objects bounds.
	 * 
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @return true, if the point is inside.
	 */
	public boolean isInsideOverlay(int x, int y) {
		Vec2D p = getWindowPosition();
		// Both edges are inclusive. An object at x=0 with width 10 accepts x from 0 to 10, which
		// is 11 pixels.
		boolean res = p.x <= x && p.x + width >= x && p.y <= y && p.y + height >= y;
		return res;
	}

	/**
	 * Recieve a mouse event while we are over this object. Processed from highest to lowest layer.
	 *  
	 * @param e the event that happened.
	 * @return Whenever the event was processed in a way where other objects in lower layers must not receive this event.
	 * Always return true if you actually process the event.
	 */
	public boolean recieveMouseEvent(MouseEvent e) {
		return false;
	}

	/**
	 * Recieve a key event. Processed from highest to lowest layer, regardless of mouse position.
	 *  
	 * @param e the event that happened.
	 * @return Whenever the event was processed in a way where other objects in lower layers must not receive this event.
	 * Always return true if you actually process the event.
	 */
	public boolean recieveKeyEvent(KeyEvent e) {
		return false;
	}

	protected void renderMiddleLayer(Graphics2D g) {}

	protected void renderBackgroundLayer(Graphics2D g) {
		if (backgroundColor != null) {
			g.setColor(backgroundColor);
			if (getCornerRadius() > 0) {
				// The radius is passed as the arc width and height, which are diameters. A value
				// of 10 rounds each corner with a 5-pixel radius.
				g.fillRoundRect(0, 0, width, height, getCornerRadius(), getCornerRadius());
			} else {
				g.fillRect(0, 0, width, height);
			}
		}
	}

	protected void renderForegroundLayer(Graphics2D g) {
		if (border) {
			Color bc = getBorderColor();
			if (bc != null) {
				g.setColor(bc);
				// The -1 keeps the right and bottom lines inside the width x height area.
				g.drawRect(0, 0, width - 1, height - 1);
			}
		}
	}

	/**
	 * Renders the overlay using transparency correctly, don't override
	 * this method, rather than drawBackgroundLayer or drawForegroundLayer.
	 * <br>
	 * Only call when need. Only the appropriate overlay manager may invoke
	 * this method.
	 * 
	 * @param g
	 *        An instance of the graphics object to draw (repaint)
	 */
	@Override
	public final void render(Graphics2D g) {
		// Stored before the visibility check so layout has a Graphics even when nothing is drawn.
		lastRenderGraphics = g;
		if (!isVisible())
			return;
		renderBackgroundLayer(g);
		renderMiddleLayer(g);
		renderForegroundLayer(g);
	}

	/**
	 * Returns a string containing the position of the overlay.
	 * <br>
	 * The returned string contains the type of the overlay, the
	 * local and window coordinates, the size, the state of visibility and
	 * similar. The output of this method is intended for degugging purposes.
	 * 
	 * @return
	 *         A verbose description of the object.
	 */
	@Override
	public String toString() {
		Vec2D p = getWindowPosition();
		String res = getClass().getSimpleName() + ": " + (int) location.x + "/" + (int) location.y + " (" + (int) p.x
		        + "/" + (int) p.y + "), " + width + "/" + height + ", visible=" + isVisible() + ", hasParent="
		        + (parent != null);
		// Recurses up the parent chain, adding one line per ancestor.
		if (parent != null)
			res += "\n        <- " + parent.toString();
		return res;
	}

	@Override
	public void update(double deltaTime, double time) {
		// Layout waits until update() and needs the Graphics from an earlier render. An object
		// never rendered keeps needsLayout set and is never laid out.
		if (needsLayout && lastRenderGraphics != null) {
			needsLayout = false;
			layout(lastRenderGraphics);
		}
	}
	LinkedList<Constraint> constraints = new LinkedList<Constraint>();

	public void addConstraint(Constraint c) {
		// Duplicates, judged by equals, are ignored.
		if (!constraints.contains(c)) {
			constraints.add(c);
		}
	}

	public void removeConstraint(Constraint c) {
		constraints.remove(c);
	}

	public void clearConstraints() {
		constraints.clear();
	}

	public void applayConstraints() {
		// Constraints run in the order added, so a later one can override an earlier one's result.
		for (Constraint c : constraints) {
			c.updateObject(this);
		}
	}

	/**
	 * Return the corner radius of the rectangle to be drawn for this panel. If set to 0,
	 * a regular rectangle is drawn.
	 * 
	 * 
	 * @return Returns the cornerRadius.
	 */
	public int getCornerRadius() {
		return cornerRadius;
	}

	/**
	 * Set the corner radius of the rectangle to be drawn for this panel. If set to 0,
	 * a regular rectangle is drawn.
	 * @param cornerRadius The cornerRadius to set.
	 */
	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

}
