/*
 * Double buffering over two accelerated volatile images: one is drawn into while the other is
 * handed to present callbacks, and swap exchanges their roles. A read-write lock keeps swap from
 * running while any present call uses the presentable image, and the inherited lock methods guard
 * the buffer fields. Both buffers carry an extra OVER_SIZE pixels in each direction, which the
 * reported size subtracts.
 */
package gdi.util.graphics;

import java.awt.Graphics2D;
import java.awt.image.VolatileImage;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BackBufferedImage extends Image {

	public BackBufferedImage(int width, int height, boolean transparent) {
		this(width, height, transparent, 100);
	}
	
	public BackBufferedImage(int width, int height, boolean transparent, int overSize) {
		OVER_SIZE = overSize;
		buffers = new VolatileImage[2];
		presentableBufferIndex = 0;
		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = graphicsConfiguration.createCompatibleVolatileImage(width + OVER_SIZE, height + OVER_SIZE,
					transparent ? VolatileImage.TRANSLUCENT : VolatileImage.OPAQUE);
			buffers[i].setAccelerationPriority(1.0f);
		}
		// Drawing starts on buffers[1] while buffers[0] is presentable, so the two roles never
		// share a buffer.
		setImage(buffers[1]);
	}

	protected final void setImage(VolatileImage img) {
		lock();
		image = img;
		unlock();
	}

	@Override
	public final java.awt.Image getImage() {
		return image;
	}

	@Override
	public Graphics2D createGraphicsContext() {
		return image.createGraphics();
	}

	@Override
	public final int getWidth() {
		// With 640 by 480 and the default margin of 100, the buffer is 740 wide and this returns
		// 640.
		return image.getWidth() - OVER_SIZE;
	}

	@Override
	public final int getHeight() {
		return image.getHeight() - OVER_SIZE;
	}

	public final VolatileImage getBackbufferImage() {
		return image;
	}
	
	private VolatileImage validateAndRecreate(VolatileImage vImg) {
		// Only an incompatible image is replaced, in its own slot and as the drawing image if it
		// was that; other validate results keep the same object.
		if(vImg.validate(graphicsConfiguration) == VolatileImage.IMAGE_INCOMPATIBLE) {
			VolatileImage old = vImg;
			vImg = graphicsConfiguration.createCompatibleVolatileImage(vImg.getWidth(), vImg.getHeight(), vImg.getTransparency());
			for (int i = 0; i < buffers.length; i++)
				if (buffers[i] == old) buffers[i] = vImg;
			if (image == old) image = vImg;
			System.out.println("Rebuilding...");
		}
		return vImg;
	}
	
	public final void validateAndRecreate() {
		lock();
		for(VolatileImage vImg: buffers) {
			vImg = validateAndRecreate(vImg);
		}
		unlock();
	}

	public final VolatileImage getPresentableImage() {
		lock();
		try {
			return buffers[presentableBufferIndex];
		} finally {
			unlock();
		}
	}
	
	public final int getPresentableBufferIndex() {
		return presentableBufferIndex;
	}
	
	public final void swap() {
		// try up to 100 times to acquire both locks, giving up if that fails
		int deadCount = 100;
		while(deadCount > 0) {
			frontLock.writeLock().lock();
			if(tryLock(false)) break;
			deadCount--;
			frontLock.writeLock().unlock();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// An interrupt during the wait abandons the swap.
				return;
			}
		}
		// After 100 failed attempts, with about 1 ms of sleep between them, the swap is skipped
		// and both buffers keep their roles.
		if(deadCount == 0) {
			return;
		}
		// The buffer that was presentable becomes the drawing target and the index flips to the
		// one just drawn: from drawing 1 and presenting 0, one swap gives drawing 0 and presenting
		// 1.
		try {
			setImage(validateAndRecreate(buffers[presentableBufferIndex]));
			presentableBufferIndex = (presentableBufferIndex + 1) % 2;
		} finally {
			unlock(false);
			frontLock.writeLock().unlock();
		}
	}
	
	public interface PresentableImageOperation {
		public void run(VolatileImage presentable);
	}
	
	public final void present(PresentableImageOperation op) {
		lockPresentation();
		try {
			// The shared read lock lets several present calls run together, but the write lock in
			// swap waits until all of them finish.
			op.run(getPresentableImage());
		} finally {
			unlockPresentation();
		}
	}
	
	public final void flushBuffers() {
		lock();
		for(VolatileImage v: buffers) v.flush();
		unlock();
	}

	private final int OVER_SIZE;
	private final VolatileImage[] buffers;
	private volatile VolatileImage image;
	private int presentableBufferIndex;
	
	private final ReentrantReadWriteLock frontLock = new ReentrantReadWriteLock();
	
	public final void lockPresentation() {
		frontLock.readLock().lock();
	}
	
	public final void unlockPresentation() {
		frontLock.readLock().unlock();
	}
}
