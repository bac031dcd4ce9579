/*
 * Holds a sequence of frames loaded from numbered files and picks the current one. It can step a
 * frame counter directly or map a time in seconds through the frame rate. The step and setTime
 * methods move the shared index idx, which every image accessor reads. With auto-increment on,
 * getImage replaces any set time with the system clock on each call.
 */
package gdi.util.graphics;

import gdi.util.io.Assets;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class AnimatedImage extends Image {

	private int idx;
	private final BufferedImage[] frame;
	private int fps;
	private boolean autoInc;
	private boolean autoWrap;
	private double time;

	public AnimatedImage(String filePattern) throws IOException {
		this(filePattern, 1, Integer.MAX_VALUE, 30, false);
	}
	
	public AnimatedImage(String filePattern, int fps) throws IOException {
		this(filePattern, 1, Integer.MAX_VALUE, fps, false);
	}
	
	public AnimatedImage(String filePattern, int fps, boolean autoIncrement) throws IOException {
		this(filePattern, 1, Integer.MAX_VALUE, fps, autoIncrement);
	}
	
	/**
	 * Frame files come from formatting the pattern with consecutive numbers, e.g. "walk%02d.png"
	 * from 1 gives walk01.png, walk02.png, and so on. Loading stops at the first missing file, at a
	 * name that repeats the one before, or after lastFrame. If none is found the frame array is empty.
	 */
	public AnimatedImage(String filePattern, int firstFrame, int lastFrame, int fps, boolean autoIncrement) throws IOException {
		ArrayList<BufferedImage> files = new ArrayList<BufferedImage>();
		int frameNumber = firstFrame;
		URL last = null;
		String fileName = null;
		do {
			String previous = fileName;
			fileName = String.format(filePattern, frameNumber++);
			// A pattern without a frame number names the same file again: it is one frame.
			last = fileName.equals(previous) ? null : Assets.findFile(fileName);
			if(last != null) {
				BufferedImage frameImage = Assets.loadBufferedImage(last);
				files.add(frameImage);
			}
		} while(last != null && frameNumber <= lastFrame);
		
		frame = files.toArray(new BufferedImage[files.size()]);
		
		autoInc = autoIncrement;
		autoWrap = true;
		this.fps = fps;
		time = 0;
	}
	
	public final double getDuration() {
		// Seconds for one pass through all frames, e.g. 12 frames at 30 fps give 0.4; an fps of 0
		// gives infinity since the division is done in double.
		return (double)frame.length/fps;
	}
	
	public final int getFPS() { return fps; }
	public final void setFPS(int val) { fps = val; }

	public final void setAutoIncrements(boolean val) { autoInc = val; }
	public final boolean isAutoIncrementing() { return autoInc; }
	
	public final void setAutoWrap(boolean val) { autoWrap = val; };	
	public final boolean isAutoWrap() { return autoWrap; }

	public final void step() { step(1); }
	/**
	 * Moves by whole frames without touching time, so a later step(double) or setTime recomputes
	 * idx from time and discards these steps; with wrap off the index stops at the last frame.
	 */
	public final void step(int frames) {
		if(autoWrap) {
			idx = (idx + frames) % frame.length;
		} else {
			idx = Math.min(frame.length - 1, idx + frames);
		}
	}
	
	public final void step(double deltaTime) {
		time += deltaTime;
		idx = indexForCurrentTime();
	}
	
	public final void setTime(double time) {
		this.time = time;
		idx = indexForCurrentTime();
	}

	public final double getImageTime() {
		return time;
	}
	
	public final int indexForCurrentTime() {
		if(frame.length == 0) return 0;
		
		// Rounded, not truncated. With 12 frames at 30 fps, 1.0 s gives 30 steps: wrapping yields
		// 30 % 12 = 6, while not wrapping clamps to 11.
		int steps = (int)Math.round(time*fps);
		int res;
		if(autoWrap) {
			res = steps % frame.length;
		} else {
			res = Math.min(frame.length - 1, steps);
		}
		while(res < 0) res += frame.length;
		return res;
	}
	
	public final int getFrameNumber() { return idx; }
	public final int getNumberOfFrames() { return frame.length; }
	public final int numberOfPlayedLoops() {
		if(frame.length == 0) return 0;
		
		int steps = (int)Math.round(time*fps);
		return steps / frame.length;
	}
	
	@Override
	public final java.awt.Image getImage() {
		if(frame.length == 0) return null;
		
		// System.nanoTime has an arbitrary origin, so only its rate of change matters here; this
		// overwrites any time set before.
		if(isAutoIncrementing()) setTime(System.nanoTime() / 1e9);
		return frame[idx];
	}

	@Override
	public final Graphics2D createGraphicsContext() {
		if(frame.length == 0) return null;
		
		return frame[idx].createGraphics();
	}

	@Override
	public final int getWidth() {
		if(frame.length == 0) return 0;
		
		return frame[idx].getWidth();
	}
	
	@Override
	public final int getHeight() {
		if(frame.length == 0) return 0;
		
		return frame[idx].getHeight();
	}
}
