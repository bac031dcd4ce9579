/*
 * Plays a time-sorted singly linked list of keyframes and returns, for each frame, a value between
 * the current keyframe and the next one; the nested Constant, Linear and Smooth classes do the
 * segment math. Until willStart runs, current is null and getValue returns the first keyframe's
 * raw value. willStart points current at the head, captures the hook value as an offset and
 * computes the slope used where a repeat joins the end to the start. getValue walks forward
 * through the list, and checkForEnd either wraps to the head while loopCount is positive or stops
 * playback.
 */
package gdi.game.animations;

import gdi.game.World;

import java.util.ArrayList;

public abstract class KeyframeAnimation extends AbstractAnimation {
	/**
	 * Head of the list, kept in ascending time by insert; null while empty.
	 */
	private Keyframe keys = null;
	/**
	 * Keyframe that starts the segment being played; null before willStart and after reset, and
	 * during repeats possibly a Sloped copy of the head.
	 */
	private Keyframe current = null;
    /**
     * Hook value captured by willStart and added to every result; stays 0 unless offsetAnimation
     * is set.
     */
    private double offsetValue = 0; 
    private double loopSlope;
    /**
     * Repeats still to play; checkForEnd decrements it at each wrap.
     */
    private int loopCount = 0;
    private final boolean offsetAnimation;
    private SlopeCalculator slopeCalculator = null;
    
	public KeyframeAnimation(World world, Delegate delegate, Hook hook, boolean offsetAnimation) {
		this(world, delegate, hook, null, offsetAnimation);
	}
	
    protected KeyframeAnimation(World world, Delegate delegate, Hook hook, ArrayList<? extends Keyframe> keyframes, boolean offsetAnimation) {
        super(world, delegate, hook);
        this.offsetAnimation = offsetAnimation;
        if (keyframes != null) {
	        for (Keyframe k : keyframes) {
	            insert(k);
	        }
        }
    }
    
    public SlopeCalculator getSlopeCalculator() {
		return slopeCalculator;
	}
    
    private void setSlopeCalculator(SlopeCalculator slopeCalculator) {
		this.slopeCalculator = slopeCalculator;
	}
    
	@Override
    public double getDuration() {
        // The last keyframe's time is the duration, so keys at times 1 and 4 report 4, not 3; an
        // empty list gives 0.
        Keyframe now = keys;
        while (now != null && now.getNext() != null) {
            now = now.getNext();
        }
        if (now == null) {
            return 0;
        } else {
            return now.getTime();
        }
    }
	
	@Override
	protected final void willStart() {
        // k1 ends as the second-to-last keyframe, and k2 and k3 start as the first and second
        // ones. Shifting k2 and k3 by the duration makes the end and the restart neighbours: keys
        // at 0, 1, 2 give k1 at 1, k2 at 2 with the first value, and k3 at 3.
        Keyframe k3 = (keys == null) ? null : keys.getNext();
        Keyframe k2 = keys;
        Keyframe k1 = keys;
        while (k1 != null && k1.getNext() != null && k1.getNext().getNext() != null) {
            k1 = k1.getNext();
        }

        

        // Fewer than two keyframes, or no slope calculator, gives the seam slope 0.
        if (slopeCalculator == null || k1 == null || k2 == null || k3 == null) {
            loopSlope = 0;
        } else {
        	k2 = new Keyframe(k2.getTime()+getDuration(), k2.getValue());
        	k3 = new Keyframe(k3.getTime()+getDuration(), k3.getValue());
            loopSlope = slopeCalculator.calculate(k1, k2, k3);
        }
        
        offsetValue = offsetAnimation && getHook() != null ? getHook().getValue() : 0;
        current = keys;
		super.willStart();
	}
	
	@Override
	public final void reset() {
		super.reset();
		// With current null, getValue returns the first keyframe's raw value until the next start.
		current = null;
	}

    /**
     * Keeps the list sorted by time. A keyframe with the same time as existing ones goes before
     * them. The next link of x is overwritten, also when x is the first one.
     */
    protected synchronized void insert(Keyframe x) {
        if (keys == null) {
            x.setNext(null);
            keys = x;
        } else {
            Keyframe now = keys;
            Keyframe last = null;
            while (now != null && now.getTime() < x.getTime()) {
            	last = now;
                now = now.getNext();
            }
            x.setNext(now);
            if (last == null) {
            	System.out.println("Adding Keyframe " + x + " before "+ keys);
            	keys = x;
            } else {
            	last.setNext(x);
            }
        }
        
    }

    public String toString() {
        String res = super.toString()+", duration:"+getDuration()+"\n    ";
        Keyframe now = keys;
        while (now != null) {
            res += "("+ now + ")";
            now = now.getNext();
        }
        return res;
    }

    /**
     * Counts idx steps from the head; a negative or too large idx runs off the end and gives null.
     */
    public final Keyframe findKeyframeAt(int idx) {
        Keyframe now = keys;
        while (now != null) {
            if (idx == 0) {
                return now;
            }
            idx--;
            now = now.getNext();
        }
        return null;
    }
    
    /**
     * Returns the next Keyframe or null, if at the end of an animation without loop
     * The Keyframe returned is not necessarily where the object is now, but the way it wants to go
     */
    protected final Keyframe getNextKeyframe() {
    	if (current == null) {
    		return null;
    	}
        Keyframe next = current.getNext();
        // While repeats remain, the returned last keyframe is a Sloped copy carrying loopSlope, so
        // the curve into the seam matches the curve out of it; the list is not changed.
        if (next != null && next.getNext() == null && loopCount > 0	&& next instanceof Keyframe.Sloped) {
        	next = new Keyframe.Sloped(next.getTime(), next.getValue(), loopSlope);
        }
    	return next;
    }

    @Override
    public final double getValue(double deltaTime, double intime) {
        if (current == null) {
        	if (keys == null) {
        		return 0;
        	} else {
        		return keys.getValue();
        	}
        }
        Keyframe next = getNextKeyframe();
        double time = getAnimationTime(intime);
        next = checkForEnd(intime, time, next);
        if (next == null) {
        	return current.getValue()  + offsetValue;
        }
        // Read again because a wrap in checkForEnd calls resetStartTime, which changes what
        // getAnimationTime returns.
        time = getAnimationTime(intime);
        // At most one keyframe is passed per call; the crossed one becomes current and its
        // successor is checked for the end again.
        if (time >= next.getTime()) {
            current = next;
            next = checkForEnd(intime, time, getNextKeyframe());
            if (next == null) {
            	return current.getValue()  + offsetValue;
            }
            time = getAnimationTime(intime);
        }
        // With current at time 1, next at 3 and time 2, dt is 2 and t is 0.5; dt is passed on so
        // Smooth can scale its slopes.
        double dt = next.getTime() - current.getTime();
        double t = (time - current.getTime()) / dt; // fraction of the current segment
        double val = interpolate(t, dt, current, next);
        return val + offsetValue;
    }

	private Keyframe checkForEnd(double intime, double time, Keyframe next) {
		// The new start is intime minus the overshoot past the current keyframe: intime 10, time
		// 2.3 and a last keyframe at 2 pass 9.7, so 0.3 carries into the new round.
		if (next == null && loopCount > 0)  {
			// Reached end, but have repetitions left. Fix start time, continue with first keyframes
            resetStartTime(intime - (time - current.getTime()));
            // The wrap uses a Sloped copy of the head with loopSlope, linked to the real second
            // keyframe, so the head keeps its own slope for the first round.
            if (keys instanceof Keyframe.Sloped) {
            	current = new Keyframe.Sloped(keys.getTime(), keys.getValue(), loopSlope);
            	current.setNext(keys.getNext());
            } else {
            	current = keys;
            }
            loopCount--;
            next = getNextKeyframe();
        }
		// With no next keyframe and no repeats left, playback ends here, and getValue returns the
		// current value plus the offset.
		if (next == null) {
			playing = false;
			didFinish();
		}
		return next;
	}

    /**
     * t runs from 0 at k1 to 1 at k2; timeScale is the segment's length in time.
     */
    protected abstract double interpolate(double t, double timeScale, Keyframe k1, Keyframe k2);

    public KeyframeAnimation smooth(boolean catmullRom) {
        if (catmullRom) {
            return smooth(SlopeCalculator.catmullRom());
        } else {
            return smooth(SlopeCalculator.finiteDifference());
        }
    }

    /**
     * Builds a Smooth copy with the same world, delegate, hook, offset mode, loop count and
     * calculator. The end keyframes get slope 0, and each inner one gets the slope from its
     * neighbours: for times 0, 1, 3 with values 0, 2, 3, FiniteDifference averages 2 and 0.5 to
     * 1.25, and CatmullRom gives 3/3 = 1.
     */
    public KeyframeAnimation smooth(SlopeCalculator slope) {
        KeyframeAnimation res = new Smooth(getWorld(), getDelegate(), getHook(), offsetAnimation);
        res.setSlopeCalculator(slope);
        res.setLoopCount(getLoopCount());
        Keyframe now = keys;
        res.insert(new Keyframe.Sloped(now.getTime(), now.getValue(), 0));
        while (now != null && now.getNext() != null && now.getNext().getNext() != null) {
            double m = slope.calculate(now, now.getNext(), now.getNext().getNext());
            res.insert(new Keyframe.Sloped(now.getNext().getTime(), now.getNext().getValue(), m));
            now = now.getNext();
        }
        if (now != null && now.getNext() != null) {
            res.insert(new Keyframe.Sloped(now.getNext().getTime(), now.getNext().getValue(), 0));
        }
        return res;
    }

	public final int getLoopCount() {
		return loopCount;
	}

	public final void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}
	
	public final void loopForever() {
		// Each wrap decrements the count, so this allows Integer.MAX_VALUE repeats.
		setLoopCount(Integer.MAX_VALUE);
	}
	
	public final void stopLoop() {
		setLoopCount(0);
	}
	
	public static class Constant extends KeyframeAnimation {
		public Constant(World world, Delegate delegate, Hook hook, boolean offsetAnimation) {
			super(world, delegate, hook, offsetAnimation);
		}
        public Constant(World world, Delegate delegate, Hook hook, ArrayList<Keyframe> keyframes, boolean offsetAnimation) {
        	super(world, delegate, hook, keyframes, offsetAnimation);
        }
        public void addKeyframe(double time, double value) {
        	super.insert(new Keyframe(time, value));
        }
        public void addKeyframe(Keyframe k) {
        	super.insert(k);
        }
        @Override
        protected double interpolate(double t, double timeScale, Keyframe k1, Keyframe k2) {
            // Holds k1's value across the whole segment, so the value jumps at each keyframe.
            return k1.getValue();
        }
		
	}
	
	public static class Linear extends KeyframeAnimation {

		public Linear(World world, Delegate delegate, Hook hook, boolean offsetAnimation) {
			super(world, delegate, hook, offsetAnimation);
		}
		
        public Linear(World world, Delegate delegate, Hook hook, ArrayList<Keyframe> keyframes, boolean offsetAnimation) {
        	super(world, delegate, hook, keyframes, offsetAnimation);
        }
        public void addKeyframe(double time, double value) {
        	super.insert(new Keyframe(time, value));
        }
        public void addKeyframe(Keyframe k) {
        	super.insert(k);
        }
        
        /**
         * Linear interpolation between k1 and k2.
         * If t==0, returns k1.getValue(), if t==1 returns k2.getValue()
         */
        @Override
		protected double interpolate(double t, double timeScale, Keyframe k1, Keyframe k2) {
            return interpolate(t, k1.getValue(), k2.getValue());
        }
        
        /** Linear interpolation between p0 and p1.
         *  If t is 0, returns p0, if t is 1 returns p1.
         */
        protected double interpolate(double t, double p0, double p1) {
            return (1.0 - t) * p0 + t * p1;
        }
	}
	
	public static class Smooth extends KeyframeAnimation {

		public Smooth(World world, Delegate delegate, Hook hook, boolean  offsetAnimation) {
			super(world, delegate, hook, offsetAnimation);
		}
        public Smooth(World world, Delegate delegate, Hook hook, ArrayList<Keyframe.Sloped> keyframes, boolean offsetAnimation) {
        	super(world, delegate, hook, keyframes, offsetAnimation);
        }
        public void addKeyframe(double time, double value, double slope) {
        	super.insert(new Keyframe.Sloped(time, value, slope));
        }
        public void addKeyframe(Keyframe.Sloped k) {
        	super.insert(k);
        }
        
        /**
         * Interpolates using cubic hermite interpolation and the slope values at k1 and k2
         */
        @Override
		protected double interpolate(double t, double timeScale, Keyframe k1, Keyframe k2) {
            // Slopes are per unit of time while t spans the segment as 0..1, so multiplying by the
            // segment length makes them per unit of t. Both keyframes must be Keyframe.Sloped, as
            // the casts require.
            return interpolate(t, k1.getValue(), k2.getValue(), 
                    ((Keyframe.Sloped) k1).getSlope() * timeScale, ((Keyframe.Sloped) k2).getSlope() * timeScale);
        }

        /**
         * Cubic Hermite Spline using p0 and p1 as p-values and m0 and m1 as m-values.
         * If t is 0, returns p0, if t is 1 returns p1.
         */
        protected final double interpolate(double t, double p0, double p1, double m0, double m1) {
            return (2 * p0 - 2 * p1 + m0 + m1) * t * t * t
                + (-3 * p0 + 3 * p1 - 2 * m0 - m1) * t * t
                + m0 * t
                + p0;
           
        }
	}
}
