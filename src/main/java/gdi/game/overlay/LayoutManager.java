package gdi.game.overlay;

import java.util.ArrayList;

/**
 * Layout Manager resspondable for doing responsive design...
 */
public abstract class LayoutManager {
	/**
	 * This method is called whenever the layout is set on the panel
	 * or the window was resized.
	 * 
	 * @param panel the panel to lay out.
	 * @param parentWidth the width of the panel
	 * @param parentHeight the height of the panel
	 * @param objects the objects in the panel.
	 */
	public abstract void generateLayout(Panel panel, int parentWidth, int parentHeight, ArrayList<OverlayObject> objects);
}
