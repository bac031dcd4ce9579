/*
 * Base for rules that reposition or resize an overlay object when applied.
 */
package gdi.game.overlay.constraints;

import gdi.game.overlay.OverlayObject;

public abstract class Constraint {
	public abstract void updateObject(OverlayObject o);
}
