package gdi.game.animations;

public abstract class SlopeCalculator {
	public abstract double calculate(Keyframe k1, Keyframe k2, Keyframe k3);

	/**
	 * Both calculators keep no state, so one instance of each is created on first use and shared.
	 */
	private static FiniteDifference finiteDifference = null;
	public static SlopeCalculator finiteDifference() {
		if (finiteDifference == null) {
			finiteDifference = new FiniteDifference();
		}
		return finiteDifference;
	}
	
	private static CatmullRom catmullRom = null;
	public static SlopeCalculator catmullRom() {
		if (catmullRom == null) {
			catmullRom = new CatmullRom();
		}
		return catmullRom;
	}
	
	// calculates slopes by averaging the difference quotients of the two neighbouring segments
    public static class FiniteDifference extends SlopeCalculator {
    	@Override
        public double calculate(Keyframe k1, Keyframe k2, Keyframe k3) {
            double dt1 = (k2.getTime() - k1.getTime());
            double dv1 = (k2.getValue() - k1.getValue());
            double m1 = dv1  / dt1;

            double dt2 = (k3.getTime() - k2.getTime());
            double dv2 = (k3.getValue() - k2.getValue());
            // The two quotients are averaged, so slopes 1 and 3 give 2. Equal times in a pair give
            // a division by zero.
            double m = (dv2 / dt2 + m1) / 2;

            return m;
        }
    }

	// calculates slopes by taking the difference between the neighbouring points and dividing by the time distance between the neighbouring points		
    public static class CatmullRom extends SlopeCalculator {
		@Override
        public double calculate(Keyframe k1, Keyframe k2, Keyframe k3) {
            // k2 is not used here. k1 at (0, 0) and k3 at (2, 4) give slope 2.
            double dt = k3.getTime() - k1.getTime();
            double dv = k3.getValue() - k1.getValue();
            double m = dv / dt;
            return m;
        }
    }

	
}
