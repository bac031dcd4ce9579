/*
 * Moves a hooked value linearly, at speed per unit of animation time, from the value the hook has
 * at start; a duration of zero or less, such as the default -1, never ends it.
 */
package gdi.game.animations;

import gdi.game.World;

public class PropertyAnimation extends AbstractAnimation {
	private double duration;
	private double initialValue;
    private double speed;
    
	public PropertyAnimation(World world, Delegate delegate, Hook hook, double speed) {
		this(world, delegate, hook, speed, -1);
	}
	
    public PropertyAnimation(World world, Delegate delegate, Hook hook, double speed, double duration) {
		super(world, delegate, hook);
		this.duration = duration;
        this.speed = speed;
	}
    
	@Override
    public double getDuration() {
		return duration;
	}
    
    @Override
    protected final void willStart() {
    	super.willStart();
    	initialValue = getHook().getValue();
    }
    
    @Override
    public final double getValue(double deltaTime, double intime) {
    	double time = getAnimationTime(intime);
    	// Past a positive duration it finishes and clamps: initial 5, speed 2 and duration 3 give
    	// 11.
    	if (time > duration && duration > 0) {
    		playing = false;
    		didFinish();
    		return initialValue + duration * speed;
    	} else {
    		return initialValue + time * speed;
    	}
    }
}
