/*
 * Anchors an object's offset to the bottom-right corner of the related object, which is its
 * location plus its width and height.
 */
package gdi.game.overlay.constraints;

import gdi.game.overlay.OverlayObject;
import gdi.util.math.Vec2D;

public class AnchorBottomRight extends ObjectRelationConstraint {

	public AnchorBottomRight(OverlayObject relation) {
		super(relation);
	}

	@Override
	protected Vec2D calculateReferencePosition() {
		return getRelation().getLocation().add(new Vec2D(getRelation().getWidth(), getRelation().getHeight()));
	}

}
