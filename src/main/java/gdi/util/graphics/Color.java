/*
 * Immutable RGBA color with double components nominally in 0 to 1. The arithmetic never clamps
 * them, so sums and products can leave that range until javaColor clamps them. Operations return
 * new instances, while the HSV and CYMK views are built from r, g and b on first request and
 * cached. IntColor holds integer channels without clamping, and the transform methods convert
 * between the two forms.
 */
package gdi.util.graphics;

import java.util.function.Function;

public class Color {

	public static final Color BLACK = new Color(java.awt.Color.BLACK);
	public static final Color WHITE = new Color(java.awt.Color.WHITE);
	public static final Color RED = new Color(java.awt.Color.RED);
	public static final Color GREEN = new Color(java.awt.Color.GREEN);
	public static final Color YELLOW = new Color(java.awt.Color.YELLOW);
	public static final Color CYAN = new Color(java.awt.Color.CYAN);
	public static final Color MAGENTA = new Color(java.awt.Color.MAGENTA);
	public static final Color BLUE = new Color(java.awt.Color.BLUE);
	public static final Color PINK = new Color(java.awt.Color.PINK);
	public static final Color DARK_GRAY = new Color(java.awt.Color.DARK_GRAY);
	public static final Color GRAY = new Color(java.awt.Color.GRAY);
	public static final Color ORANGE = new Color(java.awt.Color.ORANGE);
	
	public static final Color LIME = new Color(208, 255, 20);
	
	public final double r, g, b, a;

	public Color(double gray) {
		r = gray;
		g = gray;
		b = gray;
		a = 1.0;
	}

	public Color(double r, double g, double b) {
		this(r, g, b, 1.0);
	}

	public Color(double r, double g, double b, double a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	/**
	 * Integer channels are divided by 255, so the 208 of LIME becomes about 0.816.
	 */
	private Color(int r, int g, int b) {
		this(r/255.0, g/255.0, b/255.0, 1.0);
	}
	
	public Color(java.awt.Color cl) {
		float[] cmps = cl.getRGBComponents(null);
		r = cmps[0];
		g = cmps[1];
		b = cmps[2];
		// getRGBComponents with a null argument allocates a four-entry array, so alpha is taken
		// from the AWT color.
		a = cmps.length > 3 ? cmps[3] : 1.0;
	}
	
	public static Color fromHSV(float h, float s, float v) {
		return new Color(java.awt.Color.getHSBColor(h, s, v));
	}
	
	/**
	 * java.awt.Color(int) ignores the top byte, so the result is always opaque.
	 */
	protected Color(int rgb) {
		this(new java.awt.Color(rgb));
	}
	
	/**
	 * Only RGB is raised to the power; alpha is left unchanged.
	 */
	public Color pow(double exp) {
		return new Color(Math.pow(r, exp), Math.pow(g, exp), Math.pow(b, exp), a);
	}
	
	public Color gamma(double gamma) {
		return pow(gamma);
	}

	public String toString() {
		return "(" + r + "/" + g + "/" + b + ")";
	}
	
	public Color addColor(Color mc, double multiplier) {
		return new Color(this.r+multiplier*mc.r, this.g+multiplier*mc.g, this.b+multiplier*mc.b, this.a+multiplier*mc.a);
	}
	
	public Color addColor(Color mc) {
		return addColor(mc, 1.0);
	}

	/**
	 * Linear blend: a multiplier of 0 keeps this color and 1 gives mc, e.g. r 0.2 toward 1.0 at
	 * 0.25 gives 0.25*1.0 + 0.75*0.2 = 0.4.
	 */
	public Color mulColor(Color mc, double multiplier) {
		return new Color(
				multiplier*mc.r + (1.0-multiplier)*this.r, 
				multiplier*mc.g + (1.0-multiplier)*this.g, 
				multiplier*mc.b + (1.0-multiplier)*this.b, 
				multiplier*mc.a + (1.0-multiplier)*this.a);
	}
	
	public Color div(double v) {
		return new Color(this.r/v, this.g/v, this.b/v, this.a);
	}
	
	public Color mul(double v) {
		return new Color(this.r*v, this.g*v, this.b*v, this.a);
	}
	
	public static Color max(Color one, Color two) {
		return new Color(
			Math.max(one.r, two.r),
			Math.max(one.g, two.g), 
			Math.max(one.b, two.b), 
			Math.max(one.a, two.a));
	}

	public static Color min(Color one, Color two) {
		return new Color(
			Math.min(one.r, two.r),
			Math.min(one.g, two.g), 
			Math.min(one.b, two.b), 
			Math.min(one.a, two.a));
	}

	public double max() {
		return Math.max(Math.max(r, g), b);
	}

	public double min() {
		return Math.min(Math.min(r, g), b);
	}
	
	public Color mulColor(Color mc) {
		return mulColor(mc, 0.5);
	}
	
	
	public java.awt.Color javaColor() {
		return new java.awt.Color(
				(float)Math.max(0, Math.min(1, r)), 
				(float)Math.max(0, Math.min(1, g)),
				(float)Math.max(0, Math.min(1, b)),
				(float)Math.max(0, Math.min(1, a)));
	}
	
	/**
	 * Compares RGB within 1e-5 and ignores alpha; a non-Color argument falls back to Object
	 * identity, which cannot match.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof Color) {
			Color c = (Color)obj;
			return Math.abs(c.r-r) < 1e-5
					&& Math.abs(c.g-g) < 1e-5
					&& Math.abs(c.b-b) < 1e-5;
					
		}
		return super.equals(obj);
	}
	
	public boolean equalsWithAlpha(Color c) {
		return equals(c) && Math.abs(c.a-a)<1e-5;
	}
	
	
	public class CYMK {
		public final float c, y, m, k;
		
		private CYMK() {
			// k is 1 minus the brightest channel, e.g. (1, 0.5, 0) gives k 0, c 0, m 0.5 and y 1.
			this.k = (float)(1.0 - Math.max(Math.max(r, g), b));
			// Near black, 1 - k is about zero, so c, m and y are set to 1 instead of dividing by
			// it.
			this.c = k > 0.9999?1:(float)((1.0 - r - k) / (1 - k));
			this.m = k > 0.9999?1:(float)((1.0 - g - k) / (1 - k));
			this.y = k > 0.9999?1:(float)((1.0 - b - k) / (1 - k));
		}
		
		private CYMK(float c, float y, float m, float k) {
			this.k = k;
			this.c = c;
			this.y = y;
			this.m = m;
		}
		
		public String toString() {
			return String.format("CYMK(%.2f/%.2f/%.2f/%.2f)", c, y, m, k);
		}
	}
	/**
	 * Built on first request and reused; the components it reads are final, so it stays valid.
	 */
	private CYMK cymk = null;
	
	public CYMK cymk() {
		if(cymk == null) {
			cymk = new CYMK();
		}
		return cymk;
	}
	
	
	public class HSV {
		public final float h, s, v;
		
		private HSV() {
			float[] hsb = new float[3];
			// RGBtoHSB takes integers from 0 to 255 and the cast truncates, e.g. 0.999 becomes
			// 254.
			java.awt.Color.RGBtoHSB((int)(r*255), (int)(g*255), (int)(b*255), hsb);
			this.h = hsb[0];
			this.s = hsb[1];
			this.v = hsb[2];
		}
		
		private HSV(float h, float s, float v) {
			this.h = h;
			this.s = s;
			this.v = v;
		}
		
		public Color toRGB() {
			// HSBtoRGB returns a packed int and the int constructor makes the result opaque, so
			// the original alpha is lost.
			return new Color(java.awt.Color.HSBtoRGB(h, s, v));
		}
		
		public Color multiplySaturation(double f) {
			return new HSV(h, Math.min(1, Math.max(0, s*(float)f)), v).toRGB();
		}

		public Color multiplyValue(double f) {
			return new HSV(h, s, Math.min(1, Math.max(0, v*(float)f))).toRGB();
		}
		
		/**
		 * The hue is not wrapped here; HSBtoRGB uses only its fractional part.
		 */
		public Color addHue(double f) {
			return new HSV(h+(float)f, s, v).toRGB();
		}
		
		public String toString() {
			return String.format("HSV(%.2f/%.2f/%.2f)", h, s, v);
		}
	}
	private HSV hsv = null;
	
	public HSV hsv() {
		if(hsv == null) {
			hsv = new HSV();
		}
		return hsv;
	}
	
	
	public static class IntColor {
		public final int r,g,b;
		public IntColor(int r, int g, int b) {
			this.r = r;
			this.g = g;
			this.b = b;
		}
		
		public IntColor rgbTransform(Function<Integer, Integer> fkt) {
			return new IntColor(fkt.apply(r), fkt.apply(g), fkt.apply(b));
		}
		public Color color() {
			return new Color(r/255.0, g/255.0, b/255.0);
		}
		public IntColor addColor(IntColor s) {
			return new IntColor(r + s.r, g+ s.g, b + s.b);
		}

		public IntColor addColor(int r, int g, int b) {
			return new IntColor(this.r + r, this.g + g, this.b + b);
		}

		public String toString() {
			return "(" + r + "/" + g + "/" + b + ")";
		}
		
		public boolean equals(Object obj) {
			if(obj instanceof IntColor) {
				IntColor c = (IntColor)obj;
				return c.r == r && c.g == g && c.b == b;
			}
			return super.equals(obj);
		}

		public int hashCode() {
			return (r * 31 + g) * 31 + b;
		}
	}

	public IntColor intColor() {
		// Rounds rather than truncates, so 0.5 maps to 128, unlike the truncating HSV conversion.
		return rgbIntTransform(c -> (int)Math.round(c * 255.0));
	}
	
	
	/**
	 * The result gets alpha 1.0; the current alpha is not carried over.
	 */
	public Color rgbTransform(Function<Double, Double> fkt) {
		return new Color(fkt.apply(r), fkt.apply(g), fkt.apply(b));
	}
	
	public IntColor rgbIntTransform(Function<Double, Integer> fkt) {
		return new IntColor(fkt.apply(r), fkt.apply(g), fkt.apply(b));
	}

}
