package gdi.game.sprite;

import gdi.game.animations.AbstractAnimation;
import gdi.game.animations.Keyframe;
import gdi.game.map.WalkingMapSprite;
import gdi.util.graphics.AnimatedImage;
import gdi.util.math.Vec2D;

import java.awt.Graphics2D;
import java.awt.Image;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Sprite that holds a set of walking animation images that match a given angle.
 * It can be animated towards target points via moveTo methods.
 */
public class WalkingSprite extends Sprite {
    private boolean walking;
    /**
     * Rows are indexed by file pattern (animation type), columns by Orientation.getValue(); an
     * entry stays null when its AnimatedImage constructor throws.
     */
    private final AnimatedImage[][] images;
    private WalkingMapSprite.Orientation orientation;
    private double angle;
    private boolean matchAnimationTime;
    private Vec2D lastPos = null;
    private int baseFPS;
    private int minFPS;
    private double baseSpeed;
    /**
     * Added to the world time to get the playback time of the current image; see update.
     */
    private double animationTimeOffset;
    private int animationTypeIndex;

    /**
     * Creates a new sprite that contains the animations for all orientations as provided with
     * a format string.
     * @param filePattern String containing a format parameter (%s) that will resolve
     *                    into the orientation name; e.g. "stand%sm.png" would load standNm.png etc.
     *                    Images that could not be loaded are reported on the console.
     * @param fps         numbers of animation frames per second.
     * @param x           Initial x position of the sprite.
     * @param y           Initial y position of the sprite.
     * @param angle       Initial angle.
     * @param world       Sprite world to attach this sprite to.
     */
    public WalkingSprite(final String filePattern, final int fps, final double x, final double y, double angle, SpriteWorld world) {
        this(new String[]{filePattern}, fps, x, y, angle, world);
    }

    /**
     * Creates a new sprite that contains the animations for all orientations as provided with
     * a format string.
     *
     * @param filePatterns Array of String containing
     *                    a format parameter (%s) that will resolve
     *                    into the orientation name; e.g. "stand%sm.png" would load standNm.png etc.
     *                    Images that could not be loaded are reported on the console.
     * @param fps         numbers of animation frames per second (the same for each orientation).
     * @param x           Initial x position of the sprite.
     * @param y           Initial y position of the sprite.
     * @param angle       Initial angle.
     * @param world       Sprite world to attach this sprite to.
     */
    public WalkingSprite(final String[] filePatterns, final int fps, final double x, final double y, double angle, SpriteWorld world) {
        super(x, y, 0, world);
        this.angle = angle;
        baseFPS = fps;


        // One row per pattern and one column per orientation, so every pattern must yield a file
        // for each orientation name.
        images = new AnimatedImage[filePatterns.length][WalkingMapSprite.Orientation.values().length];
        for (int s = 0; s < filePatterns.length; s++) {
            for (int i = 0; i < images[s].length; i++) {
                // Only the literal "%s" is replaced, in every place it occurs, e.g. "walk%sm.png"
                // with N gives "walkNm.png".
                final String flname = filePatterns[s].replace("%s", WalkingMapSprite.Orientation.values()[i].name());
                try {
                    images[s][WalkingMapSprite.Orientation.values()[i].getValue()] = new AnimatedImage(flname, baseFPS);
                    // An image with zero frames is kept in the array but reported like a missing
                    // file.
                    if (images[s][WalkingMapSprite.Orientation.values()[i].getValue()].getNumberOfFrames() == 0) {
                        throw new IOException("Unable to load Pattern '" + flname + "'");
                    }
                } catch (IOException e) {
                    System.out.println("Did not find image '" + flname + "'");
                }
            }
        }
        walking = false;
        matchAnimationTime = true;
        baseSpeed = 0;
        // minfps is per default half of animation fps
        minFPS = fps/2;
        animationTimeOffset = 0;
        orientation = WalkingMapSprite.Orientation.N;
        // Must come after orientation is set, because setOrientation compares with the current
        // orientation and copies its state.
        selectOrientation();
    }

    /**
     * @param filePattern String containing
     *                    a format parameter (%s) that will resolve
     *                    into the orientation name; e.g. "stand%sm.png" would load standNm.png etc.
     *                    Images that could not be loaded are reported on the console.
     * @param fps         number of animation frames per second.
     * @param x           Initial x position of the sprite.
     * @param y           Initial y position of the sprite.
     * @param world       Sprite world to attach this sprite to.
     */
    public WalkingSprite(final String filePattern, final int fps, final double x, final double y, SpriteWorld world) {
        this(filePattern, fps, x, y, 0, world);
    }


    /**
     * Creates a new sprite at the origin.
     *
     * @param filePattern String containing
     *                    a format parameter (%s) that will resolve
     *                    into the orientation name; e.g. "stand%sm.png" would load standNm.png etc.
     *                    Images that could not be loaded are reported on the console.
     * @param fps         number of animation frames per second.
     * @param world       Sprite world to attach this sprite to.
     */
    public WalkingSprite(final String filePattern, final int fps, SpriteWorld world) {
        this(filePattern, fps, 0, 0, 0, world);
    }

    /**
     * Cause the animation to be played at its base fps.
     * Use selectOrientation or setOrientation to select other animations.
     */
    public final void playAnimation(WalkingMapSprite.Orientation orientation) {
        setOrientation(orientation);
        // Resets the rate to baseFPS, replacing any speed-based rate set in update.
        images[animationTypeIndex][orientation.getValue()].setFPS(baseFPS);
        images[animationTypeIndex][orientation.getValue()].setAutoIncrements(true);
    }

    /**
     * Stops the animation. Use setAnimationTypeIndex or setOrientation to select other animations.
     */
    public final void stopAnimation() {
        images[animationTypeIndex][orientation.getValue()].setAutoIncrements(false);
    }

    /**
     * Returns index for animations represented in the sprite. By default, only one such animation exists.
     *
     * @return index of the animation currently selected. Has no meaning if only one animation type (e.g. walk) exists.
     */
    public final int getAnimationTypeIndex() {
        return animationTypeIndex;
    }

    /**
     * Set the animation index to the next animation type.
     *
     * @param index 0..no of animations-1. Index is automatically wrapped for larger numbers.
     */
    public final void setAnimationTypeIndex(int index) {
        // Wrap any out of range coordinates by round robin
        index = index % images.length;
        // The new type inherits the running state, time and fps of the old one. The state is read
        // before the old image is switched off, so this order must stay.
        if (animationTypeIndex != index) {
            images[index][orientation.getValue()].setAutoIncrements(images[animationTypeIndex][orientation.getValue()].isAutoIncrementing());
            images[animationTypeIndex][orientation.getValue()].setAutoIncrements(false);
            images[index][orientation.getValue()].setTime(images[animationTypeIndex][orientation.getValue()].getImageTime());
            images[index][orientation.getValue()].setFPS(images[animationTypeIndex][orientation.getValue()].getFPS());
            animationTypeIndex = index;
        }
    }

    /**
     * Get the current orientation of the sprite.
     */
    public WalkingMapSprite.Orientation getOrientation() {
        return orientation;
    }

    /**
     * Selects a new orientation.
     * This implicitly also selects the animation sequence.
     */
    protected void setOrientation(final WalkingMapSprite.Orientation newOrientation) {
        if (orientation != newOrientation) {
            // Same handover as in setAnimationTypeIndex: read the old auto-increment state before
            // disabling it, so only one image keeps running.
            images[getAnimationTypeIndex()][newOrientation.getValue()].setAutoIncrements(images[getAnimationTypeIndex()][orientation.getValue()].isAutoIncrementing());
            images[getAnimationTypeIndex()][orientation.getValue()].setAutoIncrements(false);
            images[getAnimationTypeIndex()][newOrientation.getValue()].setTime(images[getAnimationTypeIndex()][orientation.getValue()].getImageTime());
            images[getAnimationTypeIndex()][newOrientation.getValue()].setFPS(images[getAnimationTypeIndex()][orientation.getValue()].getFPS());
            orientation = newOrientation;
        }
    }

    /**
     * Affects all orientations of the current animation type only; other types keep their rate.
     */
    protected void setAnimationFPS(final int fps) {
        for (int i = 0; i < images[getAnimationTypeIndex()].length; i++) {
            images[getAnimationTypeIndex()][i].setFPS(fps);
        }
    }

    /**
     * Adapt the baseline speed. If an animation is moved faster or slower,
     * the sprite fps is speeded up or slowed down accordingly.
     * @param speed base speed.
     */
    public void setBaseSpeed(final double speed) {
        baseSpeed = speed;
    }

    /**
     * Changes the minimum fps:
     * sprites are not displayed at a lower speed than that. Default is half of the
     * intrinsic animated image frequency.
     * @param fps Minimum fps.
     */
    public void setMinimumFPS(final int fps) {
        minFPS = fps;
    }

    protected void selectOrientation() {
        // Negative angles are lifted into 0..360 and then shifted by 67.5 within 0..360 before
        // lookup, e.g. -90 becomes 270 and then 337.5, and 350 becomes 57.5.
        double myangle = angle;
        while (myangle < 0) myangle += 360;
        myangle = (myangle + 67.5) % 360;
        if (myangle < 0) System.out.println("angle:" + angle + "->" + myangle);
        setOrientation(WalkingMapSprite.Orientation.fromAngle(myangle));
    }

    @Override
    public double getAngle() {
        return angle;
    }

    @Override
    public void setAngle(final double newAngle) {
        // Changes of 0.5 degrees or less are ignored and the stored angle is kept, e.g.
        // setAngle(10.3) when the angle is 10 leaves it at 10.
        if (Math.abs(angle - newAngle) > 0.5) {
            angle = newAngle;
            selectOrientation();
        }
    }

    public boolean isMatchingAnimationTime() {
        return matchAnimationTime;
    }

    /**
     * Adapts the duration of a movement such that always a whole number of animation
     * cycles is played. If turned off, the movement keeps its requested duration.
     */
    public void setMatchAnimationTime(final boolean matchAnimationTime) {
        this.matchAnimationTime = matchAnimationTime;
    }

    @Override
    public void renderLocal(final Graphics2D g) {
        final Image img = images[getAnimationTypeIndex()][orientation.getValue()].getImage();
        if (img != null) {
            // Centres the image horizontally and puts 60% of its height above the origin, e.g. a
            // 40x50 image is drawn at (-20, -30).
            g.drawImage(img, -img.getWidth(null) / 2, (int) (-0.6 * img.getHeight(null)), null);
        }
    }

    @Override
    public void update(final double deltaTime, final double time) {
        super.update(deltaTime, time);

        // Update the animation while walking or while it has not returned to its first frame
        if (walking || images[getAnimationTypeIndex()][orientation.getValue()].getFrameNumber() != 0) {
            // Advanced playback offset
            images[getAnimationTypeIndex()][orientation.getValue()].setTime(time + animationTimeOffset);
            // Estimate velocity
            final Vec2D pos = new Vec2D(getX(), getY());
            // Speed is sampled only from the second update after walking starts and only when a
            // base speed is set. Example: baseFPS 10 and baseSpeed 100 give 15 fps at speed 150;
            // speed 20 would give 2 fps, which is raised to minFPS.
            if (lastPos != null && baseSpeed > 0) {
                final double v = pos.sub(lastPos).length() / deltaTime;
                final int fps = (int) Math.max(minFPS, (v / baseSpeed) * baseFPS);
                if (images[getAnimationTypeIndex()][orientation.getValue()].getFPS() != fps) {
                    final int idxOld = images[getAnimationTypeIndex()][orientation.getValue()].getFrameNumber();
                    // Sets the offset so that the playback time becomes idxOld / fps, e.g. frame 3
                    // at 12 fps gives 0.25, keeping the current frame index when the rate changes.
                    animationTimeOffset += ((double) idxOld) / fps - (time + animationTimeOffset);
                    // Shifts by whole cycles until the playback time is not negative; the duration
                    // check keeps the loop from running forever on zero duration.
                    if (images[getAnimationTypeIndex()][orientation.getValue()].getDuration() > 0) {
                        while (time + animationTimeOffset < 0) {
                            animationTimeOffset += images[getAnimationTypeIndex()][orientation.getValue()].getDuration();
                        }
                    }
                    images[getAnimationTypeIndex()][orientation.getValue()].setFPS(fps);
                }
            }
            // Updated only inside this block, so after an idle period startsWalking clears it
            // before the next speed sample.
            lastPos = pos;
        }
    }

    protected void didStopWalking() {
        // Nothing.
    }

    /**
     * Move animations that are running now; the sprite counts as walking while this list is not
     * empty.
     */
    private ArrayList<AbstractAnimation> walkAnimations = new ArrayList<>();

    protected final void startsWalking(final AbstractAnimation a) {
        // Auto-increment is switched off while walking because update sets the image time from the
        // world time.
        stopAnimation();
        // Cleared only for the first concurrent move, so parallel X and Y animations share one
        // velocity sample. A repeated animation is not added twice.
        if (walkAnimations.size() == 0) lastPos = null;
        walking = true;
        if (!walkAnimations.contains(a)) walkAnimations.add(a);
    }

    protected final void stopsWalking(final AbstractAnimation a) {
        walkAnimations.remove(a);
        final boolean old = walking;
        walking = walkAnimations.size() > 0;
        // Runs only on the change from walking to not walking: it rewinds the frame, drops the
        // offset and calls the hook once.
        if (!walking && walking != old) {
            images[getAnimationTypeIndex()][orientation.getValue()].setTime(0);
            animationTimeOffset = 0;
            didStopWalking();
        }
    }

    /**
     * Perform any tracking and adaptations in order to update the sprite. This is done by wrapping an existing delegate, if provided.
     *
     * @param delegateOrNull Original delegate that is inserted into the new delegate. May be null.
     * @return The new Delegate that wraps an existing delegate if provided.
     */
    private AbstractAnimation.Delegate prepareMove(final AbstractAnimation.Delegate delegateOrNull) {
        // The caller's willStartPlaying runs before walking starts. In didFinish, walking state is
        // updated before the caller's delegate runs, so that delegate sees the sprite already
        // stopped and may start a new move.
        final AbstractAnimation.Delegate del = new AbstractAnimation.Delegate() {

            @Override
            public void willStartPlaying(final AbstractAnimation a) {
                if (delegateOrNull != null) {
                    delegateOrNull.willStartPlaying(a);
                }
                startsWalking(a);
            }

            @Override
            public void didFinish(final AbstractAnimation a) {
                stopsWalking(a);
                if (delegateOrNull != null) {
                    delegateOrNull.didFinish(a);
                }
            }
        };
        return del;
    }

    // Wraps the animation's delegate via reflection on setDelegate, then adds the animation
    public void addMoveAnimation(AbstractAnimation a) {
        final AbstractAnimation.Delegate del = prepareMove(a.getDelegate());
        // Failures are only printed; the animation is added anyway, keeping its original delegate.
        try {
            Method m = AbstractAnimation.class.getDeclaredMethod("setDelegate", AbstractAnimation.Delegate.class);
            m.setAccessible(true);
            m.invoke(a, del);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        super.addAnimation(a);
    }

    public final AbstractAnimation addMoveAnimationForX(final ArrayList<Keyframe> keyframes, final boolean smooth, final boolean offsetAnimation, final AbstractAnimation.Delegate delegateOrNull) {
        final AbstractAnimation.Delegate del = prepareMove(delegateOrNull);
        return super.animateX(keyframes,smooth,offsetAnimation,del);
    }

    public final AbstractAnimation addMoveAnimationForY(final ArrayList<Keyframe> keyframes, final boolean smooth, final boolean offsetAnimation, final AbstractAnimation.Delegate delegateOrNull) {
        final AbstractAnimation.Delegate del = prepareMove(delegateOrNull);
        return super.animateY(keyframes,smooth,offsetAnimation,del);
    }

    @Override
    public void moveTo(final double x, final double y, double deltaTime, final boolean smooth, final AbstractAnimation.Delegate delegateOrNull) {
        final ArrayList<Vec2D> locations = new ArrayList<>();
        locations.add(new Vec2D(x, y));
        moveTo(locations, deltaTime, smooth, delegateOrNull);
    }

    @Override
    public void moveTo(final List<Vec2D> locations, double deltaTime, final boolean smooth, final AbstractAnimation.Delegate delegateOrNull) {
        // Any moves still running are stopped first, so the new path replaces them.
        stopWalking();

        if (matchAnimationTime) {
            // Adapt deltaTime to an integer multiple of the duration of the animation
            double duration = images[getAnimationTypeIndex()][orientation.getValue()].getDuration();
            // Rounds up to whole animation cycles, e.g. a duration of 0.8 and deltaTime 2.0 give
            // ceil(2.5) = 3 cycles, i.e. 2.4.
            deltaTime = ((int) Math.ceil(deltaTime / duration)) * duration;
        }

        final AbstractAnimation.Delegate del = prepareMove(delegateOrNull);
        super.moveTo(locations, deltaTime, smooth, del);
    }

    public void stopWalking(){
        // Goes backwards so that removals from walkAnimations during stop() do not shift entries
        // not yet visited.
        for (int i = walkAnimations.size()-1; i >= 0; i--) {
            AbstractAnimation a = walkAnimations.get(i);
            a.stop();
        }
    }
}
