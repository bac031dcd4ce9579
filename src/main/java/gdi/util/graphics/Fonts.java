/*
 * Picks the first installed font family from fixed preference lists for monospace, sans-serif and
 * serif text, with plain style at size 12 as the default. Each list ends with a Java logical font
 * name, and a lookup returns null if no entry matches.
 */
package gdi.util.graphics;

import java.awt.Font;

public class Fonts {
	
	public static Font getFontOrNull(String family, int style, int size) {
		Font font = new Font(family, style, size);
		// Font substitutes a default family for an unknown name, so a family that differs from the
		// request means the requested one is not installed.
		if(!font.getFamily().equals(family)) {
			font = null;
		}
		return font;
	}
	
	public static Font getMonospaceFont() {
		return getMonospaceFont(Font.PLAIN, 12);
	}
	public static Font getMonospaceFont(int size) {
		return getMonospaceFont(Font.PLAIN, size);
	}

	public static Font getMonospaceFont(int style, int size) {
		String[] fonts = {"Andale Mono", "Monaco", "Hack", "Inconsolata", "Noto Mono", "Courier New", "Courier", "Monospaced"};
		Font font = null;
		for(String f: fonts) {
			// The assignment inside the test keeps the first non-null font; if every name fails,
			// font ends as null.
			if((font = getFontOrNull(f, style, size)) != null) break;
		}
		return font;
	}
	
	public static Font getSansSerifFont() {
		return getSansSerifFont(Font.PLAIN, 12);
	}
	
	public static Font getSansSerifFont(int size) {
		return getSansSerifFont(Font.PLAIN, size);
	}
	
	public static Font getSansSerifFont(int style, int size) {
		String[] fonts = {"Myriad Pro", "Lucida Grande", "Gill Sans", "Helvetica Neue", "Helvetica", "Noto Sans", "Lato", "Verdana", "Arial", "Arial Black", "SansSerif"};
		Font font = null;
		for(String f: fonts) {
			if((font = getFontOrNull(f, style, size)) != null) break;
		}
		return font;		
	}
	
	public static Font getSerifFont() {
		return getSerifFont(Font.PLAIN, 12);
	}
	
	public static Font getSerifFont(int size) {
		return getSerifFont(Font.PLAIN, size);
	}
	
	public static Font getSerifFont(int style, int size) {
		String[] fonts = {"Book Antiqua", "Times", "Noto Serif", "Didot", "Times New Roman", "Serif"};
		Font font = null;
		for(String f: fonts) {
			if((font = getFontOrNull(f, style, size)) != null) break;
		}
		return font;		
	}
	
}
