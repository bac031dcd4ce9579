/*
 * Anchors an object's offset to the related object's location, which the bottom-right variant
 * shifts by the size.
 */
package gdi.game.overlay.constraints;

import gdi.game.overlay.OverlayObject;
import gdi.util.math.Vec2D;

public class AnchorTopLeft extends ObjectRelationConstraint {

	public AnchorTopLeft(OverlayObject relation) {
		super(relation);
	}

	@Override
	protected Vec2D calculateReferencePosition() {
		return getRelation().getLocation();
	}

}
