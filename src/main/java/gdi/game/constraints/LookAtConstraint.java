package gdi.game.constraints;

import gdi.game.sprite.Sprite;

/**
 * Turns the sprite to face its direction of motion, smoothed over recent angles.
 */
public class LookAtConstraint extends Constraint {
	private double lastx, lasty;
	private double lastTime;
	private double lastResult;
	private final double[] latest;
	private int nextSample;

	public LookAtConstraint(Sprite s) {
		this(s, 0.9);
	}

	public LookAtConstraint(Sprite s, double smoothness) {
		super(s);
		// The sample count is 20 times smoothness, which gives 18 by default. It has to be at
		// least 1.
		latest = new double[(int) (20 * smoothness)];
		reset();
	}

	protected void reset() {
		// -1 marks that no position has been recorded yet; the first update only records one.
		lastTime = -1;
		lastResult = getSprite().getAngle();
		for (int i = 0; i < latest.length; i++) {
			latest[i] = lastResult;
		}
		nextSample = 0;
	}

	@Override
	public void updateSprite(double time) {
		double x = getSprite().getX();
		double y = getSprite().getY();
		double dt = time - lastTime;
		double res = getSprite().getAngle();
		if (lastTime >= 0 && dt > 0.001) {
			double dx = x - lastx;
			double dy = y - lasty;
			// The reference position and time move only once the sprite has moved more than 0.001
			// on an axis, so slow motion adds up until it passes the threshold.
			if (Math.abs(dx) > 0.001 || Math.abs(dy) > 0.001) {
				double l = Math.sqrt(dx * dx + dy * dy);
				dx /= l;
				dy /= l;
				// This gives 0 degrees for motion toward negative y and 90 toward positive x, then
				// normalises into [0, 360).
				double tres = Math.atan2(dx, -dy) * 180 / Math.PI;
				while (tres < 0) {
					tres += 360;
				}
				while (tres >= 360) {
					tres -= 360;
				}
				res = lastResult = tres;

				lastx = x;
				lasty = y;
				lastTime = time;
			} else {
				res = lastResult;
			}

			// average the new angle with the recent samples, each taken within 180 degrees of it,
			// so 350 and 10 average to 0 and not to 180
			final double newest = res;
			for (int i = 0; i < latest.length; i++) {
				res += latest[i] + 360 * Math.round((newest - latest[i]) / 360);
			}
			// The new angle plus all stored samples is divided by their count plus one. The
			// average, brought into [0, 360), is stored as the next sample.
			res /= latest.length + 1;
			res = (res % 360 + 360) % 360;
			latest[nextSample] = res;
			nextSample = ((nextSample + 1) % (latest.length));
		} else if (lastTime < 0) {
			lastTime = time;
			lastx = x;
			lasty = y;
		}
		getSprite().setAngle(res);
	}
}
