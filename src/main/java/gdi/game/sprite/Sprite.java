package gdi.game.sprite;

import gdi.game.Drawable;
import gdi.game.InvalidStateException;
import gdi.game.animations.AbstractAnimation;
import gdi.game.animations.Animation;
import gdi.game.animations.Hook;
import gdi.game.animations.Keyframe;
import gdi.game.animations.KeyframeAnimation;
import gdi.game.constraints.Constraint;
import gdi.game.constraints.LookAtConstraint;
import gdi.util.math.Vec2D;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class for in-world sprites. A sprite is able to know it's world, and may use animations for
 * changes in it's position or angle. It can also be driven by constraints, which are updated after its animations.
 */
public class Sprite extends Drawable {

    /**
     * The setters replace this vector instead of changing it. setLocation(Vec2D) and getLocation
     * share the caller's instance.
     */
    private Vec2D location;
    /**
     * Degrees, converted to radians in concatenateLocalTransform.
     */
    private double angle;
    private final ArrayList<AbstractAnimation> animations;
    private final ArrayList<Constraint> constraints;

    public Sprite(AbstractSpriteWorld w) {
        this(0.0, 0.0, w);
    }

    public Sprite(double x, double y, AbstractSpriteWorld w) {
        this(x, y, 0.0, w);
    }

    public Sprite(double x, double y, double angle, AbstractSpriteWorld w) {
        // w must not be null. It is used here and in addSprite below.
        super(w);
        this.location = new Vec2D(x, y);
        this.angle = angle;
        this.animations = new ArrayList<>();
        this.constraints = new ArrayList<>();
        // Registering last means the base fields are already set for didAddToWorld. A subclass
        // constructor body has not yet run at this point, so ImageSprite's image is still null.
        w.addSprite(this);
    }

    public final double getY() {
        return this.location.y;
    }

    public final double getX() {
        return this.location.x;
    }

    /**
     * Map the point v from the global coordinate system to the local coordinate system by applying the inverse of this
     * objects localTransform to the point.
     *
     * @param v the global point
     * @return the local point, or null if the transform is not invertible
     */
    public Vec2D mapToLocal(Vec2D v) {
        AffineTransform t = new AffineTransform();
        this.concatenateLocalTransform(t);
        // The point is truncated to whole pixels before mapping, so (10.7, 3.2) becomes (10, 3)
        // and the result has integer coordinates.
        Point dest = new Point((int) v.x, (int) v.y);
        try {
            // Translation and rotation are always invertible. The null return can only come from
            // an overriding concatenateLocalTransform.
            t.inverseTransform(dest, dest);
            return new Vec2D(dest);
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            return null;
        }
    }

    public double getAngle() {
        return this.angle;
    }

    public void setLocation(Vec2D loc) {
        // null is rejected here, while the other setters always build a new vector.
        if (loc != null) this.location = loc;
        else
            throw new InvalidStateException("'null' is not a valid location for a Sprite.");
    }

    public final Vec2D getLocation() {
        return this.location;
    }

    public void setLocation(double x, double y) {
        this.location = new Vec2D(x, y);
    }

    public void setAngle(double a) {
        this.angle = a;
    }

    public final void setX(double x) {
        this.location = new Vec2D(x, this.location.y);
    }

    public final void setY(double y) {
        this.location = new Vec2D(this.location.x, y);
    }


    /**
     * Just like the World.didAdd and willRemove methods, you may override these to keep track of the objects life
     * cycle.
     *
     * @param w the world this Sprite was added to
     */
    public void didAddToWorld(AbstractSpriteWorld w) {
    }

    /**
     * Just like the World.didAdd and willRemove methods, you may override these to keep track of the objects life
     * cycle.
     *
     * @param w the world from which this Sprite will be removed
     */
    public void willRemoveFromWorld(AbstractSpriteWorld w) {
    }

    /**
     * Override this to define your rendering for the object. This method is called with a translated and rotated
     * graphics object. For debugging purposes, this method is currently rendering a circle with a radius of 10 pixels
     * around the origin of the sprite. Feel free to delete this.
     *
     * @param g the Graphics2D object to render to
     */
    protected void renderLocal(Graphics2D g) {
        g.fillOval(-10, -10, 20, 20);
    }

    /**
     * Concatenate the localTransform for this Sprite. If the Sprite implements some sort of caching, this method should
     * return it instead.
     *
     * @param inout the transform to concatenate this Sprites transform to
     */
    protected void concatenateLocalTransform(AffineTransform inout) {
        this.concatenateLocalTransform(inout, null);
    }

    /**
     * Concatenate the localTransform for this Sprite, translated to the given location instead of this objects current
     * location if one is given. If the Sprite implements some sort of caching, this is the method to overwrite to use it.
     *
     * @param inout         the transform to concatenate this Sprites transform to
     * @param localLocation the location to use, or null if the current objects location is to be used.
     */
    protected void concatenateLocalTransform(AffineTransform inout, Point localLocation) {
        // The location is truncated toward zero, so x = 3.9 draws at 3 and x = -0.5 draws at 0.
        if (localLocation == null)
            localLocation = new Point((int) this.location.x, (int) this.location.y);
        // Translating before rotating turns the sprite about its own location, not the world
        // origin.
        inout.concatenate(AffineTransform.getTranslateInstance(localLocation.x, localLocation.y));
        if (this.angle != 0) {
            // Degrees become radians here, so 90 becomes PI/2. A zero angle skips the extra
            // concatenation.
            inout.concatenate(AffineTransform.getRotateInstance(this.angle * Math.PI / 180));
        }
    }


    @Override
    public final void render(Graphics2D g) {
        this.render(g, null);
    }

    public final void render(Graphics2D g, Point localLocation) {
        AffineTransform originalTransform = g.getTransform();
        // The caller's transform is copied and restored after renderLocal, so one sprite's
        // translation and rotation don't carry into the next sprite drawn.
        AffineTransform move = new AffineTransform(originalTransform);
        this.concatenateLocalTransform(move, localLocation);
        g.setTransform(move);
        this.renderLocal(g);
        g.setTransform(originalTransform);
    }

    @Override
    public void update(double dt, double time) {
        // An index loop running backwards lets the current animation be removed during its own
        // update, as animationDidFinish does, without skipping the others.
        for (int i = this.animations.size() - 1; i >= 0; i--) {
            AbstractAnimation a = this.animations.get(i);
            a.update(dt, time);
        }
        // Constraints run after animations, so they see this frame's animated values. A constraint
        // must not change the constraint list here.
        for (Constraint c : constraints) c.updateSprite(time);
    }

    protected final void addConstraint(Constraint c) {
        // A constraint is bound to one sprite and must point back to the sprite it is added to.
        if (c.getSprite() != this)
            throw new InvalidStateException("A constraint should have a link to the sprite it is added to");
        this.constraints.add(c);
    }

    public final void removeConstraint(Constraint c) {
        this.constraints.remove(c);
    }

    public final void clearConstraints() {
        this.constraints.clear();
    }

    public final void addLookatConstraint(double scale) {
        addConstraint(new LookAtConstraint(this, scale));
    }

    public void animationDidFinish(AbstractAnimation a) {
        this.removeAnimation(a);
    }

    public final AbstractAnimation addAnimation(AbstractAnimation a) {
        // There is no duplicate check. The same animation added twice is updated twice per frame.
        this.animations.add(a);
        return a;
    }

    public final void removeAnimation(AbstractAnimation a) {
        this.animations.remove(a);
    }

    public final void clearAnimations() {
        this.animations.clear();
    }

    public final boolean hasAnimations() {
        return this.animations.size() > 0;
    }

    /**
     * Move to point (x|y) using a linear KeyframeAnimation. This is like calling the moveTo() methods with a
     * one-element List.
     *
     * @param x             the target x
     * @param y             the target y
     * @param time          the time available for moving
     * @param smooth        whether to use eased in/out animations or not
     * @param delegateOrNull a delegate to receive animation states about the states of this animation, or null
     */
    public void moveTo(double x, double y, double time, boolean smooth, AbstractAnimation.Delegate delegateOrNull) {
        ArrayList<Vec2D> locations = new ArrayList<Vec2D>();
        locations.add(new Vec2D(x, y));
        this.moveTo(locations, time, smooth, delegateOrNull);
    }


    /**
     * Move along points in locations using a linear KeyframeAnimation. The time specified is the time each step to
     * the next location takes. Locations equal to the previous one are skipped. If times is negative, a speed will be
     * calculated. Sensible values range from 100 (slow) to 1000 (fast).
     *
     * @param locations     the locations to move to in the given order
     * @param times         The time each step of the animation may take, or the negated speed
     * @param smooth        whether to use the smoothing or not
     * @param delegateOrNull A delegate to receive animation state information, or null
     */
    public void moveTo(List<Vec2D> locations, double times, boolean smooth, AbstractAnimation.Delegate delegateOrNull) {
        ArrayList<Keyframe> kx = new ArrayList<>();
        kx.add(new Keyframe(0.0, this.getX()));
        ArrayList<Keyframe> ky = new ArrayList<>();
        ky.add(new Keyframe(0.0, this.getY()));
        double lastx = this.getX(), lasty = this.getY();
        double time = 0;
        for (Vec2D v : locations) {
            // A point within 0.001 of the previous one (sum of |dx| and |dy|) is skipped, so no
            // zero-length step is made. If every point is skipped, only the start keyframes
            // remain.
            if ((Math.abs(lastx - v.x) + Math.abs(lasty - v.y)) < 0.001) continue; // same location for movement?
            // A negative time is a speed
            double deltaTime = times;
            if(deltaTime < 0) {
                //        v units per second
                //        --------------------
                //              1 second
                //            d units
                // ------------------------------- = time
                //       v units per second

                double muchSpeed = (-1.0) * deltaTime;
                double distance = Math.sqrt(Math.pow((v.x - lastx), 2) + Math.pow(v.y - lasty, 2));
                deltaTime = distance / muchSpeed;
            }
            // Each step takes at least 0.01, so keyframe times strictly increase even for times =
            // 0 or very high speeds.
            time += Math.max(0.01, deltaTime);
            kx.add(new Keyframe(time, v.x));
            ky.add(new Keyframe(time, v.y));
            lastx = v.x;
            lasty = v.y;
        }
        // X and Y share the same keyframe times. Only the Y animation gets the delegate, so its
        // callbacks arrive once, not twice.
        AbstractAnimation ax = this.animateX(kx, smooth, false, null);
        AbstractAnimation ay = this.animateY(ky, smooth, false, delegateOrNull);
        ay.play(ax.play()); // chain them back to back
    }

    /**
     * Rotate to the angle specified using a KeyframeAnimation by the time specified.
     *
     * @param angle         the angle to rotate to
     * @param time          the time it may take
     * @param smooth        whether the KeyframeAnimation should be smoothed or not
     * @param delegateOrNull a delegate to receive the current state of the animation, or null
     */
    public final void rotateTo(double angle, double time, boolean smooth, AbstractAnimation.Delegate delegateOrNull) {
        java.util.ArrayList<Keyframe> kx = new java.util.ArrayList<Keyframe>();
        kx.add(new Keyframe(0, this.getAngle()));
        // Only two keyframes are used: the current angle at 0 and the target at time.
        kx.add(new Keyframe(time, angle));
        AbstractAnimation ax = this.animateAngle(kx, smooth, false, delegateOrNull);
        ax.play();
    }

    /**
     * Animate the X coordinate of this object using KeyframeAnimations. It's hook will initially be the hook returned from hookX
     *
     * @param keyframes The list of Keyframe objects to use. No magic done to them, they are used as is.
     * @param smooth whether to use smoothed bezier animation or not
     * @param offsetAnimation Whether the deltas for all keyframes will be calculated first element. Set this to true
     *                        if you are creating jumps.
     * @param delegateOrNull the delegate to call with animation status changes, or null
     * @return the KeyframeAnimation object, which is already linked to keep track of this sprite
     */
    public final AbstractAnimation animateX(ArrayList<Keyframe> keyframes, boolean smooth, boolean offsetAnimation, AbstractAnimation.Delegate delegateOrNull) {
        // The keyframe variants add the animation but don't call play here. moveTo and rotateTo
        // start it themselves, unlike the Animator variants below.
        KeyframeAnimation a = new KeyframeAnimation.Linear(this.getWorld(), delegateOrNull, this.hookX(), keyframes, offsetAnimation);
        return this.addAnimation(smooth ? a.smooth(true) : a);
    }

    /**
     * Animate the Y coordinate of this object using KeyframeAnimations. It's hook will initially be the hook returned from hookY
     *
     * @param keyframes The list of Keyframe objects to use. No magic done to them, they are used as is.
     * @param smooth whether to use smoothed bezier animation or not
     * @param offsetAnimation Whether the deltas for all keyframes will be calculated first element. Set this to true
     *                        if you are creating jumps.
     * @param delegateOrNull the delegate to call with animation status changes, or null
     * @return the KeyframeAnimation object, which is already linked to keep track of this sprite
     */
    public final AbstractAnimation animateY(ArrayList<Keyframe> keyframes, boolean smooth, boolean offsetAnimation, AbstractAnimation.Delegate delegateOrNull) {
        KeyframeAnimation a = new KeyframeAnimation.Linear(this.getWorld(), delegateOrNull, this.hookY(), keyframes, offsetAnimation);
        return this.addAnimation(smooth ? a.smooth(true) : a);
    }

    /**
     * Animate the Angle of this object using KeyframeAnimations. It's hook will initially be the hook returned from hookAngle
     *
     * @param keyframes The list of Keyframe objects to use. No magic done to them, they are used as is.
     * @param smooth whether to use smoothed bezier animation or not
     * @param offsetAnimation Whether the deltas for all keyframes will be calculated first element. Set this to true
     *                        if you are creating jumps.
     * @param delegateOrNull the delegate to call with animation status changes, or null
     * @return the KeyframeAnimation object, which is already linked to keep track of this sprite
     */
    public final AbstractAnimation animateAngle(ArrayList<Keyframe> keyframes, boolean smooth, boolean offsetAnimation, AbstractAnimation.Delegate delegateOrNull) {
        KeyframeAnimation a = new KeyframeAnimation.Linear(this.getWorld(), delegateOrNull, this.hookAngle(), keyframes, offsetAnimation);
        return this.addAnimation(smooth ? a.smooth(true) : a);
    }

    public final AbstractAnimation animateX(Animation.Animator a) {
        return this.animateX(null, a);
    }

    public final AbstractAnimation animateY(Animation.Animator a) {
        return this.animateY(null, a);
    }

    public final AbstractAnimation animateAngle(Animation.Animator a) {
        return this.animateAngle(null, a);
    }


    public final AbstractAnimation animateX(AbstractAnimation.Delegate delegateOrNull, Animation.Animator a) {
        Animation anim = new Animation(this.getWorld(), delegateOrNull, this.hookX(), a);
        // Animator-driven animations are started before they are added.
        anim.play();
        return this.addAnimation(anim);

    }

    public final AbstractAnimation animateY(AbstractAnimation.Delegate delegateOrNull, Animation.Animator a) {
        Animation anim = new Animation(this.getWorld(), delegateOrNull, this.hookY(), a);
        anim.play();
        return this.addAnimation(anim);
    }

    public final AbstractAnimation animateAngle(AbstractAnimation.Delegate delegateOrNull, Animation.Animator a) {
        Animation anim = new Animation(this.getWorld(), delegateOrNull, this.hookAngle(), a);
        anim.play();
        return this.addAnimation(anim);
    }

    private Hook.Sprite.PosX hookX = null;

    public final Hook.Sprite.PosX hookX() {
        // The hook is created on first use and reused, so every animation of one property drives
        // the same hook instance.
        if (this.hookX == null)
            this.hookX = new Hook.Sprite.PosX(this);
        return this.hookX;
    }

    private Hook.Sprite.PosY hookY = null;

    public final Hook.Sprite.PosY hookY() {
        if (this.hookY == null)
            this.hookY = new Hook.Sprite.PosY(this);
        return this.hookY;
    }

    private Hook.Sprite.Angle hookAngle = null;

    public final Hook.Sprite.Angle hookAngle() {
        if (this.hookAngle == null)
            this.hookAngle = new Hook.Sprite.Angle(this);
        return this.hookAngle;
    }
}
