/*
 * Keeps an overlay object's size at a fixed difference from another object's size. The difference
 * is remembered per object the first time that object is updated. Either dimension can be locked
 * so it is left alone.
 */
package gdi.game.overlay.constraints;

import gdi.game.overlay.OverlayObject;
import gdi.util.math.Vec2D;

import java.util.HashMap;

public class FollowSize extends Constraint {

	private final HashMap<OverlayObject, Vec2D> offsetMap = new HashMap<>();
	private boolean lockWidth, lockHeight;

	OverlayObject relation;

	public FollowSize(OverlayObject relation) {
		this.relation = relation;
	}

	public boolean isLockWidth() {
		return lockWidth;
	}

	public void setLockWidth(boolean lockWidth) {
		this.lockWidth = lockWidth;
	}

	public boolean isLockHeight() {
		return lockHeight;
	}

	public void setLockHeight(boolean lockHeight) {
		this.lockHeight = lockHeight;
	}

	protected Vec2D calculateReferenceSize() {
		return new Vec2D(relation.getWidth(), relation.getHeight());
	}

	public Vec2D getOffset(OverlayObject o) {
		Vec2D offset;
		if (!offsetMap.containsKey(o)) {
			Vec2D rel = calculateReferenceSize();
			Vec2D me = new Vec2D(o.getWidth(), o.getHeight());
			offset = me.sub(rel);
			offsetMap.put(o, offset);
		} else {
			offset = offsetMap.get(o);
		}
		return offset;
	}

	@Override
	public void updateObject(OverlayObject o) {
		// The difference is taken once per object and then reused. Relation 200 wide and object
		// 180 gives -20, so a relation grown to 300 yields 280.
		Vec2D offset = getOffset(o);

		if (!lockWidth)
			o.setWidth((int) (relation.getWidth() + offset.x));

		if (!lockHeight)
			o.setHeight((int) (relation.getHeight() + offset.y));

	}

}
