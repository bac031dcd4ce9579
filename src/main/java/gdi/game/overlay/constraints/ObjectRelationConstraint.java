/*
 * Places an overlay object relative to a reference point that subclasses compute from a related
 * object, keeping the displacement the object had on its first update. That displacement is scaled
 * by an influence factor, which can be animated over world time. Finishing or stopping the
 * animation queues an optional event on the related object's world.
 */
package gdi.game.overlay.constraints;

import gdi.game.events.UserEvent;
import gdi.game.overlay.OverlayObject;
import gdi.util.math.Vec2D;

import java.util.HashMap;

public abstract class ObjectRelationConstraint extends Constraint {

	private final HashMap<OverlayObject, Vec2D> offsetMap = new HashMap<>();
	private final OverlayObject relation;

	private double offsetInfluence;
	private double influenceAnimationTarget;
	private double influenceAnimationSource;
	private boolean animateInfluence;
	private double animationDuration;
	private double animationStart;
	private UserEvent animationFinishedEvent;
	private boolean lockX, lockY;

	public ObjectRelationConstraint(OverlayObject relation) {
		this.relation = relation;
		setOffsetInfluence(1);
	}

	public boolean isLockedX() {
		return lockX;
	}

	public void setLockX(boolean lockX) {
		this.lockX = lockX;
	}

	public boolean isLockedY() {
		return lockY;
	}

	public void setLockY(boolean lockY) {
		this.lockY = lockY;
	}

	public OverlayObject getRelation() {
		return relation;
	}

	public double getOffsetInfluence() {
		return offsetInfluence;
	}

	public void setOffsetInfluence(double offsetInfluence) {
		this.offsetInfluence = offsetInfluence;
	}

	public void setOffset(OverlayObject o, Vec2D offset) {
		offsetMap.put(o, offset);
	}

	/**
	 * Recorded lazily on the first call per object and reused afterwards, so later moves of the
	 * related object carry the object along. setOffset overrides it.
	 */
	public Vec2D getOffset(OverlayObject o) {
		Vec2D offset;
		if (!offsetMap.containsKey(o)) {
			Vec2D rel = calculateReferencePosition();
			Vec2D me = o.getLocation();
			offset = me.sub(rel);
			offsetMap.put(o, offset);
		} else {
			offset = offsetMap.get(o);
		}
		return offset;
	}

	@Override
	public final void updateObject(OverlayObject o) {
		Vec2D offset = getOffset(o);

		// Influence moves linearly from source to target. For example, source 1 and target 0
		// halfway through give 0.5. Once the elapsed time passes the duration, t is clamped to 1
		// and the animation ends; a zero duration gives 1 at once.
		if (animateInfluence) {
			double now = getRelation().getWorld().getTime() - animationStart;
			if (now > animationDuration) {
				now = animationDuration;
				stopInfluenceAnimation();
			}

			double t = animationDuration > 0 ? now / animationDuration : 1;

			offsetInfluence = t * (influenceAnimationTarget - influenceAnimationSource) + influenceAnimationSource;
		}

		// Influence scales the stored offset. Reference (100,50) and object first at (110,60) give
		// offset (10,10), and influence 0.5 places the object at (105,55).
		updateObject(o, offset.mul(offsetInfluence));
	}

	public void animateInfluenceTo(double target, double duration, UserEvent finishEventOrNull) {
		// A running animation is finished first, which snaps influence to its old target and
		// queues its event, so the new animation starts from there.
		stopInfluenceAnimation();
		animationStart = getRelation().getWorld().getTime();
		influenceAnimationTarget = target;
		influenceAnimationSource = getOffsetInfluence();
		animationDuration = duration;
		animationFinishedEvent = finishEventOrNull;
		if (influenceAnimationTarget != influenceAnimationSource)
			animateInfluence = true;
		else
			// instant finish
			relation.getWorld().queueEvent(animationFinishedEvent);
	}

	/**
	 * Does nothing when no animation runs, so the finish event is queued only once per animation.
	 */
	public void stopInfluenceAnimation() {
		if (animateInfluence) {
			setOffsetInfluence(influenceAnimationTarget);
			animateInfluence = false;
			relation.getWorld().queueEvent(animationFinishedEvent);
		}
	}

	protected abstract Vec2D calculateReferencePosition();

	protected void updateObject(OverlayObject o, Vec2D offset) {
		// With neither axis locked, both coordinates are set. With one axis locked, only the other
		// is moved, truncated to int.
		if (!isLockedX() && !lockY)
			o.setLocation(calculateReferencePosition().add(offset));

		if (isLockedX())
			o.setY((int) calculateReferencePosition().add(offset).y);
		else if (lockY)
			o.setX((int) calculateReferencePosition().add(offset).x);
	}

}
