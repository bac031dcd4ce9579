package gdi.util.graphics;

import gdi.util.graphics.operations.MappedNeighborhood;
import gdi.util.graphics.operations.MappedPixelTransform;
import gdi.util.graphics.operations.Neighborhood;
import gdi.util.graphics.operations.PixelTransform;
import gdi.util.graphics.operations.Scale;
import gdi.util.graphics.operations.WeightedReduction;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A generic image. Its not neccessarily inherited from {@link java.awt.Image}.
 * 
 * @see SingleImage
 */
public abstract class Image {

	protected Image(){
	}
	
	/**
	 * A global {@link GraphicsConfiguration}, useful for creating compatible
	 * graphic elements.
	 */
	public static final GraphicsConfiguration graphicsConfiguration = GraphicsEnvironment
			.getLocalGraphicsEnvironment().getDefaultScreenDevice()
			.getDefaultConfiguration();

	@Override
	public String toString() {
		// Appends the acceleration state of the backing image as reported for the default screen
		// configuration.
		String s = super.toString();
		s += "[acc="
				+ getImage().getCapabilities(graphicsConfiguration).isAccelerated()
				+ ", vol="
				+ getImage().getCapabilities(graphicsConfiguration)
						.isTrueVolatile() + ", pri="
				+ getImage().getAccelerationPriority() + "]";
		return s;
	}

	/** Get the underlying Java image. */
	public abstract java.awt.Image getImage();

	/**
	 * Get a {@link Graphics2D} object to manipulate the image.
	 * 
	 * @return {@link #getImage()}.createGraphics()
	 */
	public abstract Graphics2D createGraphicsContext();

	/** @return The width of this image. */
	public abstract int getWidth();

	/** @return The height of this image. */
	public abstract int getHeight();
	
	/**
	 * Holds the read lock when justReads is true, otherwise the write lock, across creating, using
	 * and disposing the Graphics2D. Under the read lock several operations may run at the same
	 * time.
	 */
	public void perform(ImageOperation op, boolean justReads){
		lock(justReads);
		try {
			java.awt.Graphics2D gg = createGraphicsContext();
			try {
				op.run(getImage(), gg);
			} finally {
				gg.dispose();
			}
		} finally {
			unlock(justReads);
		}
	}

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Lock the action on the image. Lock either for writing or reading.
	 */
	public final void lock(boolean justRead) {
		if (justRead) {
			lock.readLock().lock();
		} else {
			lock.writeLock().lock();
		}
	}
	
	/**
	 * Tries to lock for reading or writing. If <code>false</code> is
	 * returned, no lock was obtained. If <code>true</code> is returned, the
	 * fetched lock has to be released by {@link #unlock(boolean)}.
	 * 
	 * @param justRead Whether to lock for reading or writing.
	 * @return Wheter a lock could be obtained.
	 */
	public final boolean tryLock(boolean justRead) {
		if (justRead) {
			return lock.readLock().tryLock();
		} 
			return lock.writeLock().tryLock();
	}

	/**
	 * Unlock the action on the image.
	 */
	public final void unlock(boolean justRead) {
		// Call this with the same flag that was used to lock. The lock is reentrant, so each lock
		// call needs its own unlock. Releasing a lock the thread does not hold throws an
		// IllegalMonitorStateException.
		if (justRead) {
			lock.readLock().unlock();
		} else {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Lock the action on the image. Lock for writing.
	 * 
	 * If any other Thread wants to read from or write to
	 * the image, these modifications are denied until the
	 * locking-Thread releases the write-lock. 
	 * 
	 * @see #unlock()
	 */
	public final void lock(){
		lock(false);
	}
	
	/**
	 * Unlock the action on the image. Unlock from writing.
	 * 
	 * @see #lock()
	 */
	public final void unlock(){
		unlock(false);
	}

	/**
	 * For methods like convolution and forEach the coordinates of the
	 * processed pixels can get to be out of the image. These border problems
	 * are solved with Image Wrap methods.
	 */
	public static enum ImageWrap {
		/** Fill the overextending parts parts of the image with black. */
		BLACK,
		/** Fill the overextending parts parts of the image with white. */
		WHITE,
		/** Repeat the last line or column. */
		REPEAT,
		/** Continue the image seamlessly from the opposite side. */
		TILE,
	}

	/**
	 * Maps a coordinate outside the image according to the wrap modes, handling x before y. BLACK
	 * or WHITE on either axis returns that colour whatever the other coordinate is. REPEAT clamps
	 * to the nearest edge at any distance. TILE, the default branch, shifts by one image size
	 * only, so the window may reach at most one width or height outside. For width 10, -1 maps to
	 * 9 and 10 maps to 0.
	 */
	private Color getColorAt(int x, int y, Color data[][], int width,
			int height, ImageWrap wrapX, ImageWrap wrapY) {
		if (x < 0)
			switch (wrapX) {
			case BLACK:
				return Color.BLACK;
			case WHITE:
				return Color.WHITE;
			case REPEAT:
				x = 0;
				break;
			default:
				x = width + x;
				break;
			}
		if (y < 0)
			switch (wrapY) {
			case BLACK:
				return Color.BLACK;
			case WHITE:
				return Color.WHITE;
			case REPEAT:
				y = 0;
				break;
			default:
				y = height + y;
				break;
			}
		if (x >= width)
			switch (wrapX) {
			case BLACK:
				return Color.BLACK;
			case WHITE:
				return Color.WHITE;
			case REPEAT:
				x = width - 1;
				break;
			default:
				x -= width;
				break;
			}
		if (y >= height)
			switch (wrapY) {
			case BLACK:
				return Color.BLACK;
			case WHITE:
				return Color.WHITE;
			case REPEAT:
				y = height - 1;
				break;
			default:
				y -= height;
				break;
			}
		return data[y][x];
	}

	/**
	 * Throw the given function for each pixel in the image and return the
	 * result.
	 * 
	 * @param fkt The transformation function.
	 * 
	 * @return The transformed image as {@link SingleImage}.
	 */
	public final Image forEach(final PixelTransform fkt) {
		// forEach is a 1x1 neighbourhood, so the function sees only colors[0][0]; row is y and col
		// is x.
		return neighborhoodOperation(1, 1, (colors, row, col) -> fkt.apply(colors[0][0]));
	}
	
	/**
	 * Throw the given function for each pixel in the image and return the
	 * result.
	 * 
	 * @param fkt The transformation function. It receives the color and its
	 *            indices.
	 * 
	 * @return The transformed image as {@link SingleImage}.
	 */
	public final Image forEach(final MappedPixelTransform fkt) {
		return neighborhoodOperation(1, 1, (colors, row, col) -> fkt.apply(colors[0][0], row, col));
	}
	
	/**
	 * Throw the given function for each pixel in the image and return the
	 * result. It is executed parallel with the given number of threads.
	 * The image is divided into regions, each processed by its own thread.
	 * 
	 * @param fkt The transformation function.
	 * @param threadCount Number of threads
	 * 
	 * @return The transformed image as {@link SingleImage}.
	 */
	public final Image parallelForEach(final int threadCount, final PixelTransform fkt) {
		return parallelNeighborhoodOperation(threadCount, 1,1, (colors, row, col) -> fkt.apply(colors[0][0]));
	}
	
	/**
	 * Throw the given function for each pixel in the image and return the
	 * result. It is executed parallel with the given number of threads.
	 * The image is divided into regions, each processed by its own thread.
	 * 
	 * @param fkt The transformation function. It receives the color and its
	 *            indices.
	 * @param threadCount Number of threads
	 * 
	 * @return The transformed image as {@link SingleImage}.
	 */
	public final Image parallelForEach(final int threadCount, final MappedPixelTransform fkt) {
		return parallelNeighborhoodOperation(threadCount, 1,1, (colors, row, col) -> fkt.apply(colors[0][0], row, col));
	}

	/**
	 * Convolute the image with the given kernel.
	 * 
	 * @param kernel The kernel matrix.
	 * 
	 * @return The converted image.
	 */
	public final Image convolution(double kernel[][]) {
		// The cast is needed to pick the WeightedReduction overload over the Scale one for null.
		// The short overloads default to a black start value, REPEAT on both axes and gamma 1.
		return convolution(Color.BLACK, kernel, (WeightedReduction) null);
	}

	/**
	 * Convolute the image with the given kernel.
	 * 
	 * @param kernel The kernel matrix.
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * 
	 * @return The converted image.
	 */
	public final Image convolution(double kernel[][], ImageWrap wrapX,
			ImageWrap wrapY) {
		return convolution(Color.BLACK, kernel, wrapX, wrapY,
				(WeightedReduction) null);
	}

	/**
	 * Convolute the image with the given kernel.
	 * 
	 * @param kernel The kernel matrix.
	 * @param fkt The map and recude function. Uses a neutral color as
	 *            accumulator and a {@link Scale} Function.
	 * 
	 * @return The converted image.
	 */
	public final Image convolution(double kernel[][], final Scale fkt) {
		return convolution(kernel, ImageWrap.REPEAT, ImageWrap.REPEAT, fkt);
	}

	/**
	 * Convolute the image with the given kernel.
	 * 
	 * @param kernel The kernel matrix.
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param infkt The map and recude function. Uses a neutral color as
	 *            accumulator and a {@link Scale}.
	 * 
	 * @return The converted image.
	 */
	public final Image convolution(double kernel[][], final ImageWrap wrapX,
			final ImageWrap wrapY, final Scale infkt) {
		// Each sample is mapped by infkt with its weight, and the outcome is added to the running
		// colour.
		return convolution(Color.BLACK, kernel, wrapX, wrapY, (res, inColor,
				inKernel) -> res.addColor(infkt.apply(inColor, inKernel)));
	}

	/**
	 * Convolute the image with the given kernel.
	 * 
	 * @param kernel The kernel matrix.
	 * @param fkt The map and recude function. Uses a neutral color as
	 *            accumulator and a {@link WeightedReduction}.
	 * 
	 * @return The converted image.
	 */
	public final Image convolution(double kernel[][], final WeightedReduction fkt) {
		return convolution(Color.BLACK, kernel, fkt);
	}

	/**
	 * Convolute the image with the given kernel.
	 * 
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param kernel The kernel matrix.
	 * @param infkt The map and recude function. Uses a neutral color as
	 *            accumulator and a {@link WeightedReduction}.
	 * 
	 * @return The converted image.
	 */
	public final Image convolution(double kernel[][], final ImageWrap wrapX,
			final ImageWrap wrapY, final WeightedReduction infkt) {
		return convolution(Color.BLACK, kernel, wrapX, wrapY, infkt);
	}

	/**
	 * Convolute the image with the given kernel.
	 * 
	 * @param initial The neutral value for the reduce Function.
	 * @param kernel The kernel matrix.
	 * @param fkt The map and recude function. Uses a {@link WeightedReduction}.
	 * 
	 * @return The converted image.
	 */
	public final Image convolution(final Color initial, double kernel[][], final WeightedReduction fkt) {
		return convolution(initial, kernel, ImageWrap.REPEAT, ImageWrap.REPEAT,
				fkt);
	}

	/**
	 * Convolute the image with the given kernel.
	 * 
	 * @param initial The neutral value for the reduce Function.
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param kernel The kernel matrix.
	 * @param infkt The map and recude function. Uses a {@link WeightedReduction}.
	 * 
	 * @return The converted image.
	 */
	public final Image convolution(final Color initial, double kernel[][],
			final ImageWrap wrapX, final ImageWrap wrapY, final WeightedReduction infkt) {
		return convolution(initial, kernel, wrapX, wrapY, 1, infkt);
	}

	/**
	 * Convolute the image with the given kernel.
	 * 
	 * @param initial The neutral value for the reduce Function.
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param kernel The kernel matrix.
	 * @param gamma Gamma correction value.
	 * @param infkt The map and recude function. Uses a {@link WeightedReduction}.
	 * 
	 * @return The converted image.
	 */
	public final Image convolution(final Color initial, final double[][] kernel,
			final ImageWrap wrapX, final ImageWrap wrapY, final double gamma, final WeightedReduction infkt) {
		// A null reduction selects the plain weighted sum, result + color * weight.
		final WeightedReduction fkt = infkt != null ? infkt
				: (result, color, kern) -> result.addColor(color
						.mul(kern.doubleValue()));
		// kernel must be non-empty and rectangular. The window is sized from kernel[0] and the row
		// count, while the loops run over each row's own length.
		return neighborhoodOperation(kernel[0].length, kernel.length, wrapX, wrapY, (colors) -> {
			// The start value and every sample are raised to gamma before the reduction, and the
			// total is raised to 1 / gamma afterwards. With gamma = 1 this is the plain reduction.
			Color res = initial.pow(gamma);
			for (int y = 0; y < kernel.length; y++) {
				for (int x = 0; x < kernel[y].length; x++) {
					Color sqr = colors[y][x].pow(gamma);
					res = fkt.apply(res, sqr, kernel[y][x]);
				}
			}
			return res.pow(1. / gamma);
		});
	}

	/**
	 * Convolute the image with the given kernel. It is executed parallel with the given number of threads.
	 * 
	 * @param threadCount Number of threads
	 * @param kernel The kernel matrix.
	 * 
	 * @return The converted image.
	 */
	public final Image parallelConvolution(final int threadCount, double kernel[][]) {
		// The cast is needed to pick the WeightedReduction overload over the Scale one for null.
		return parallelConvolution(threadCount, Color.BLACK, kernel, (WeightedReduction) null);
	}
	
	/**
	 * Convolute the image with the given kernel.It is executed parallel with the given number of threads.
	 * 
	 * @param threadCount Number of threads
	 * @param kernel The kernel matrix.
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * 
	 * @return The converted image.
	 */
	public final Image parallelConvolution(final int threadCount, double kernel[][], final ImageWrap wrapX,
			final ImageWrap wrapY) {
		return parallelConvolution(threadCount, Color.BLACK, kernel, wrapX, wrapY,
				(WeightedReduction) null);
	}
	
	/**
	 * Convolute the image with the given kernel.It is executed parallel with the given number of threads.
	 * 
	 * @param threadCount Number of threads
	 * @param kernel The kernel matrix.
	 * @param fkt The map and recude function. Uses a neutral color as
	 *            accumulator and a {@link Scale} Function.
	 * 
	 * @return The converted image.
	 */
	public final Image parallelConvolution(final int threadCount, double kernel[][], final Scale fkt) {
		return parallelConvolution(threadCount, kernel, ImageWrap.REPEAT, ImageWrap.REPEAT, fkt);
	}

	/**
	 * Convolute the image with the given kernel. It is executed parallel with the given number of threads.
	 * 
	 * @param threadCount Number of threads
	 * @param kernel The kernel matrix.
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param infkt The map and recude function. Uses a neutral color as
	 *            accumulator and a {@link Scale}.
	 * 
	 * @return The converted image.
	 */
	public final Image parallelConvolution(final int threadCount, double kernel[][], final ImageWrap wrapX,
			final ImageWrap wrapY, final Scale infkt) {
		return parallelConvolution(threadCount, Color.BLACK, kernel, wrapX, wrapY, (res, inColor,
				inKernel) -> res.addColor(infkt.apply(inColor, inKernel)));
	}

	/**
	 * Convolute the image with the given kernel. It is executed parallel with the given number of threads.
	 * 
	 * @param threadCount Number of threads
	 * @param kernel The kernel matrix.
	 * @param fkt The map and recude function. Uses a neutral color as
	 *            accumulator and a {@link WeightedReduction}.
	 * 
	 * @return The converted image.
	 */
	public final Image parallelConvolution(final int threadCount, double kernel[][], final WeightedReduction fkt) {
		return parallelConvolution(threadCount, Color.BLACK, kernel, fkt);
	}

	/**
	 * Convolute the image with the given kernel. It is executed parallel with the given number of threads.
	 * 
	 * @param threadCount Number of threads
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param kernel The kernel matrix.
	 * @param infkt The map and recude function. Uses a neutral color as
	 *            accumulator and a {@link WeightedReduction}.
	 * 
	 * @return The converted image.
	 */
	public final Image parallelConvolution(final int threadCount, double kernel[][], final ImageWrap wrapX,
			final ImageWrap wrapY, final WeightedReduction infkt) {
		return parallelConvolution(threadCount, Color.BLACK, kernel, wrapX, wrapY, infkt);
	}

	/**
	 * Convolute the image with the given kernel. It is executed parallel with the given number of threads.
	 * 
	 * 
	 * @param threadCount Number of threads
	 * @param initial The neutral value for the reduce Function.
	 * @param kernel The kernel matrix.
	 * @param fkt The map and recude function. Uses a {@link WeightedReduction}.
	 * 
	 * @return The converted image.
	 */
	public final Image parallelConvolution(final int threadCount, final Color initial, double kernel[][], final WeightedReduction fkt) {
		return parallelConvolution(threadCount, initial, kernel, ImageWrap.REPEAT, ImageWrap.REPEAT,
				fkt);
	}
	
	/**
	 * Convolute the image with the given kernel. It is executed parallel with the given number of threads.
	 * 
	 * 
	 * @param threadCount Number of threads
	 * @param initial The neutral value for the reduce Function.
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param kernel The kernel matrix.
	 * @param infkt The map and recude function. Uses a {@link WeightedReduction}.
	 * 
	 * @return The converted image.
	 */
	public final Image parallelConvolution(final int threadCount, final Color initial, double kernel[][],
			final ImageWrap wrapX, final ImageWrap wrapY, final WeightedReduction infkt) {
		return parallelConvolution(threadCount, initial, kernel, wrapX, wrapY, 1, infkt);
	}
	
	/**
	 * Convolute the image with the given kernel. It is executed parallel with the given number of threads.
	 * 
	 * @param threadCount Number of threads
	 * @param initial The neutral value for the reduce Function.
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param kernel The kernel matrix.
	 * @param gamma Gamma value for gamma correction.
	 * @param infkt The map and recude function. Uses a {@link WeightedReduction}.
	 * 
	 * @return The converted image.
	 */
	public final Image parallelConvolution(final int threadCount, final Color initial, final double[][] kernel,
			final ImageWrap wrapX, final ImageWrap wrapY, final double gamma, final WeightedReduction infkt) {
		final WeightedReduction fkt = infkt != null ? infkt
				: (result, color, kern) -> result.addColor(color
						.mul(kern.doubleValue()));
		// This is the same computation as the sequential convolution, spread over the threads.
		return parallelNeighborhoodOperation(threadCount, kernel[0].length, kernel.length, wrapX, wrapY, (colors) -> {
			Color res = initial.pow(gamma);
			for (int y = 0; y < kernel.length; y++) {
				for (int x = 0; x < kernel[y].length; x++) {
					Color sqr = colors[y][x].pow(gamma);
					res = fkt.apply(res, sqr, kernel[y][x]);
				}
			}
			return res.pow(1. / gamma);
		});
	}
	
	/**
	 * Apply a function to every neighborhood of a pixel.
	 * 
	 * @param kernelWidth Size of Kernel in pixel
	 * @param kernelHeight Size of Kernel in pixel
	 * @param fkt This Function is given the neighborhood of every pixel as 2-dimesonal array.
	 * @return The transformed image.
	 */
	public final Image neighborhoodOperation(int kernelWidth, int kernelHeight, final Neighborhood fkt) {
		return neighborhoodOperation(kernelWidth, kernelHeight, ImageWrap.REPEAT, ImageWrap.REPEAT, fkt);
	}
	
	/**
	 * Apply a function to every neighborhood of a pixel.
	 * 
	 * @param kernelWidth Size of Kernel in pixel
	 * @param kernelHeight Size of Kernel in pixel
	 * @param fkt This Function is given the neighborhood of every pixel as 2-dimesonal array and indices of the processed pixel.
	 * @return The transformed image.
	 */
	public final Image neighborhoodOperation(int kernelWidth, int kernelHeight, final MappedNeighborhood fkt) {
		return neighborhoodOperation(kernelWidth, kernelHeight, ImageWrap.REPEAT, ImageWrap.REPEAT, fkt);
	}

	/**
	 * Apply a function to every neighborhood of a pixel.
	 * 
	 * @param kernelWidth Size of Kernel in pixel
	 * @param kernelHeight Size of Kernel in pixel
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param fkt This Function is given the neighborhood of every pixel as 2-dimensonal array.
	 * @return The transformed image.
	 */
	public final Image neighborhoodOperation(int kernelWidth, int kernelHeight, final ImageWrap wrapX,
			final ImageWrap wrapY, final Neighborhood fkt) {
		return neighborhoodOperation(kernelWidth, kernelHeight, wrapX, wrapY, (colors, row, col) -> fkt.apply(colors));
	}

	/**
	 * Apply a function to every neighborhood of a pixel.
	 * 
	 * @param kernelWidth Size of Kernel in pixel
	 * @param kernelHeight Size of Kernel in pixel
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param fkt This Function is given the neighborhood of every pixel as 2-dimensional array and the indices of the processed pixel.
	 * @return The transformed image.
	 */
	public final Image neighborhoodOperation(int kernelWidth, int kernelHeight, final ImageWrap wrapX,
			final ImageWrap wrapY, final MappedNeighborhood fkt) {
		// Only BufferedImage and VolatileImage backings are handled, and a VolatileImage is read
		// through a snapshot. Any other backing throws a RuntimeException.
		java.awt.Image img = getImage();
		java.awt.image.BufferedImage bi = null;
		if (img instanceof java.awt.image.BufferedImage) {
			bi = (java.awt.image.BufferedImage) img;
		} else if (img instanceof java.awt.image.VolatileImage) {
			java.awt.image.VolatileImage vi = (java.awt.image.VolatileImage) img;
			bi = vi.getSnapshot();
		}
		if (bi == null)
			throw new RuntimeException(
					"Unknown Image Backing. Can not perform a convolution!");
		final int width = bi.getWidth();
		final int height = bi.getHeight();
		// One window array is reused for every pixel, so fkt must not keep a reference to it: its
		// contents are overwritten for the next pixel.
		Color[][] colors = new Color[kernelHeight][kernelWidth];
		// The pixels arrive as ARGB ints in row-major order with scan width width, so pixel (x, y)
		// sits at y * width + x.
		int[] data = bi.getRGB(0, 0, width, height, null, 0, width);
		int[] result = new int[data.length];
		// A 1x1 window never leaves the image, so no wrap handling is needed and the pixel matrix
		// is not built.
		if (kernelWidth == 1 && kernelHeight == 1) {
			// Single pixel computation
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					colors[0][0] = new Color(data[y * width + x]);
					Color res = fkt.apply(colors, y, x);
					final int idx = y * width + x;
					result[idx] = res.javaColor().getRGB();
				}
		} else {
			Color pixels[][] = new Color[height][width];
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					pixels[y][x] = new Color(data[y * width + x]);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					for (int iy = 0; iy < kernelHeight; iy++)
						for (int ix = 0; ix < kernelWidth; ix++) {
							// The window is centred on (x, y) by subtracting half the kernel size.
							// For kernelWidth 3 at x = 0, ox runs -1, 0, 1, and -1 is resolved by
							// wrapX. An even size is off-centre: width 4 gives offsets -2 to +1.
							int ox = ix - kernelWidth / 2 + x;
							int oy = iy - kernelHeight / 2 + y;
							colors[iy][ix] = getColorAt(ox, oy, pixels, width,
									height, wrapX, wrapY);
						}
					Color res = fkt.apply(colors, y, x);
					result[y * width + x] = res.javaColor().getRGB();
				}
		}
		// The result is written to a new translucent image, so the source image is not changed.
		bi = graphicsConfiguration.createCompatibleImage(width, height,
				java.awt.Transparency.TRANSLUCENT);
		bi.setRGB(0, 0, width, height, result, 0, width);
		return new SingleImage(bi);
	}
	
	/**
	 * Apply a function to every neighborhood of a pixel.
	 *  It is executed parallel with the given number of threads. 
	 *  Every thread processes a region of pixels in the image.
	 * 
	 * @param threadCount Number of threads
	 * @param kernelWidth Size of Kernel in pixel
	 * @param kernelHeight Size of Kernel in pixel
	 * @param fkt This Function is given the neighborhood of every pixel as 2-dimesonal array.
	 * @return The transformed image.
	 */
	public final Image parallelNeighborhoodOperation(final int threadCount, int kernelWidth, int kernelHeight, 
			final Neighborhood fkt) {
		return parallelNeighborhoodOperation(threadCount, kernelWidth, kernelHeight, ImageWrap.REPEAT, ImageWrap.REPEAT, fkt);
	}
	
	/**
	 * Apply a function to every neighborhood of a pixel.
	 * It is executed parallel with the given number of threads. 
	 * Every thread processes a region of pixels in the image.
	 * 
	 * @param threadCount Number of threads
	 * @param kernelWidth Size of Kernel in pixel
	 * @param kernelHeight Size of Kernel in pixel
	 * @param fkt This Function is given the neighborhood of every pixel as 2-dimensional array and the indices of the processed pixel.
	 * @return The transformed image.
	 */
	public final Image parallelNeighborhoodOperation(final int threadCount, int kernelWidth, int kernelHeight, 
			final MappedNeighborhood fkt) {
		return parallelNeighborhoodOperation(threadCount, kernelWidth, kernelHeight, ImageWrap.REPEAT, ImageWrap.REPEAT, fkt);
	}

	/**
	 * Apply a function to every neighborhood of a pixel.
	 * It is executed parallel with the given number of threads. 
	 * Every thread processes a region of pixels in the image.
	 * 
	 * @param threadCount Number of threads
	 * @param kernelWidth Size of Kernel in pixel
	 * @param kernelHeight Size of Kernel in pixel
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param fkt This Function is given the neighborhood of every pixel as 2-dimensonal array.
	 * @return The transformed image.
	 */
	public final Image parallelNeighborhoodOperation(final int threadCount, int kernelWidth, int kernelHeight, final ImageWrap wrapX,
			final ImageWrap wrapY, final Neighborhood fkt) {
		return parallelNeighborhoodOperation(threadCount, kernelWidth,  kernelHeight,  wrapX,  wrapY , ((cl, r, c) -> fkt.apply(cl)));
	}

	/**
	 * Apply a function to every neighborhood of a pixel.
	 * It is executed parallel with the given number of threads. 
	 * Every thread processes a region of pixels in the image.
	 * 
	 * @param threadCount Number of threads
	 * @param kernelWidth Size of Kernel in pixel
	 * @param kernelHeight Size of Kernel in pixel
	 * @param wrapX The fixing mode for x out of image parts.
	 * @param wrapY The fixing mode for y out of image parts.
	 * @param fkt This Function is given the neighborhood of every pixel as 2-dimensional array and the indices of the processed pixel.
	 * @return The transformed image.
	 */
	public final Image parallelNeighborhoodOperation(int threadCount, final int kernelWidth, final int kernelHeight, final ImageWrap wrapX,
			final ImageWrap wrapY, final MappedNeighborhood fkt) {

		// The threads form a grid of tcol columns by tline rows, and threadCount is cut down to
		// tcol * tline. With 10 threads, tcol = 3 and tline = 3, so only 9 threads run; with 8,
		// the grid is 2 by 4. threadCount must be at least 1, since 0 makes tcol zero and the
		// division throws an ArithmeticException.
		int tcol = (int) Math.sqrt(threadCount);
		int tline = threadCount / tcol;
		threadCount = tcol * tline;

		Thread[] threads = new Thread[threadCount];

		java.awt.Image img = getImage();
		java.awt.image.BufferedImage bi = null;
		if (img instanceof java.awt.image.BufferedImage) {
			bi = (java.awt.image.BufferedImage) img;
		} else if (img instanceof java.awt.image.VolatileImage) {
			java.awt.image.VolatileImage vi = (java.awt.image.VolatileImage) img;
			bi = vi.getSnapshot();
		}
		if (bi == null)
			throw new RuntimeException(
					"Unknown Image Backing. Can not perform a convolution!");
		final int width = bi.getWidth();
		final int height = bi.getHeight();
		int[] data = bi.getRGB(0, 0, width, height, null, 0, width);
		final Color[][] pixels = new Color[height][width];
		int[] result = new int[data.length];
		int tc = 0, tr = 0;
		// Each region is wd pixels wide and hg pixels high, rounded up. For a width of 100 and
		// tcol = 3, wd = 34, so the columns cover 0-34, 34-68 and 68-100.
		int wd = (int) Math.ceil(width / (double) tcol);
		int hg = (int) Math.ceil(height / (double) tline);
		// There is one flag per thread, set once that thread has copied its region into pixels. A
		// thread with an empty region still sets its flag, so the wait below always ends.
		final java.util.concurrent.atomic.AtomicIntegerArray preped = new java.util.concurrent.atomic.AtomicIntegerArray(threadCount);
		for (int t = 0; t < threadCount; t++) {
			final int ftc = tc;
			final int ftr = tr;
			final int tid = t;
			threads[t] = new Thread() {
				// Each thread has its own window array and reuses it for every pixel of its
				// region. fkt can therefore be called from several threads at once and must not
				// keep the array.
				Color[][] colors = new Color[kernelHeight][kernelWidth];
				private final int x0 = ftc * wd;
				private final int y0 = ftr * hg;
				// The last column always ends at width, because tcol * wd is never less than
				// width. An earlier column also runs to width when less than half a region would
				// remain after it, and later columns are then empty. For example, width 9 with
				// tcol = 4 gives wd = 3 and columns 0-3, 3-6, 6-9 and 9-9. Rows follow the same
				// rule with hg.
				private final int x1 = Math.min(width,
						width - (ftc + 1) * wd < wd / 2 ? width : (ftc + 1) * wd);
				private final int y1 = Math.min(height, height - (ftr + 1) * hg < hg
						/ 2 ? height : (ftr + 1) * hg);
				private final int idx = tid;

				@Override
				public void run() {
					// With a 1x1 kernel each thread reads its own pixel straight from data, so
					// neither pixels nor the flags are used and no thread waits. All threads take
					// the same branch, because the kernel size is shared.
					if (kernelWidth == 1 && kernelHeight == 1)
						for (int y = y0; y < y1; y++)
							for (int x = x0; x < x1; x++) {
								colors[0][0] = new Color(data[y * width + x]);
								Color res = fkt.apply(colors, y, x);
								// This idx is the pixel index and hides the thread index field of
								// the same name.
								int idx = y * width + x;
								result[idx] = res.javaColor().getRGB();
							}
					else {
						for (int y = y0; y < y1; y++)
							for (int x = x0; x < x1; x++)
								pixels[y][x] = new Color(data[y * width + x]);
						// A window near a region edge reaches into neighbouring regions, so no
						// thread may read pixels before every region has been filled.
						// the flag is written after the region, so a thread that sees it set sees the pixels
						preped.set(idx, 1);
						// Wait until every thread has filled its part of the pixel matrix
						boolean wait;
						do {
							wait = false;
							for (int t = 0; t < preped.length(); t++)
								if (preped.get(t) == 0) {
									wait = true;
									try {
										// The flags are polled every millisecond. An interrupt
										// does not end the wait; the flags are simply checked
										// again.
										sleep(1);
									} catch (InterruptedException e) {
									}
									break;
								}
						} while (wait);
						for (int y = y0; y < y1; y++)
							for (int x = x0; x < x1; x++) {
								for (int iy = 0; iy < kernelHeight; iy++)
									for (int ix = 0; ix < kernelWidth; ix++) {
										int ox = ix - kernelWidth / 2 + x;
										int oy = iy - kernelHeight / 2 + y;
										colors[iy][ix] = getColorAt(ox, oy, pixels,
												width, height, wrapX, wrapY);
									}
								Color res = fkt.apply(colors, y, x);
								int idx = y * width + x;
								result[idx] = res.javaColor().getRGB();
							}
					}
				}
			};
			threads[t].start();
			// Threads are laid out row by row: thread t covers column t % tcol and row t / tcol.
			if (++tc >= tcol) {
				tc = 0;
				tr++;
			}
		}
		// This waits in 100 ms joins until no thread is alive, so result is read only after every
		// thread has ended. Interrupts do not end this wait.
		boolean alive;
		do {
			alive = false;
			for (int t = 0; t < threadCount; t++)
				if (threads[t].isAlive()) {
					try {
						threads[t].join(100);
					} catch (InterruptedException e) {
					}
					alive = true;
					break;
				}
		} while (alive);
		// The result is written to a new translucent image, so the source image is not changed.
		bi = graphicsConfiguration.createCompatibleImage(width, height,
				java.awt.Transparency.TRANSLUCENT);
		bi.setRGB(0, 0, width, height, result, 0, width);
		return new SingleImage(bi);
	}

	/**
	 * Often needed kernels for convolution.
	 */
	public static class ConvolutionKernels {
		/** Sharpening kernel. */
		public static final double SHARPEN_3x3[][] = new double[][] {
				{ +0.0, -1.0, +0.0 }, { -1.0, +5.0, -1.0 },
				{ +0.0, -1.0, +0.0 } };
		/** Box-Blur kernel. */
		public static final double BOX_3x3[][] = box(3);
		/** Box-Blur kernel. */
		public static final double BOX_5x5[][] = box(5);
		/** Gauss-Blur with 3x3. */
		public static final double GAUSS_3x3[][] = new double[][] {
				{ 0.0625, 0.125, 0.0625 }, { 0.125, 0.25, 0.125 },
				{ 0.0625, 0.125, 0.0625 } };
		/** Gauss-Blur with 5x5. */
		public static final double GAUSS_5x5[][] = new double[][] {
				{ 0.01, 0.02, 0.04, 0.02, 0.01 }, { 0.02, 0.04, 0.08, 0.04, 0.02 },
				{ 0.04, 0.08, 0.16, 0.08, 0.04 }, { 0.02, 0.04, 0.08, 0.04, 0.02 },
				{ 0.01, 0.02, 0.04, 0.02, 0.01 } };
		/**
		 * Sobel operator for edge detection. Horizontal gradient, vertical edges.
		 */
		public static final double SOBELX_3x3[][] = new double[][] {
				{ +1.0, +0.0, -1.0 }, { +2.0, +0.0, -2.0 }, { +1.0, +0.0, -1.0 } };
		/**
		 * Sobel operator for edge detection. Vertical gradient, horizontal edges.
		 */
		public static final double SOBELY_3x3[][] = new double[][] {
				{ +1.0, +2.0, +1.0 }, { +0.0, +0.0, +0.0 }, { -1.0, -2.0, -1.0 } };
		/** Edge detection kernel. */
		public static final double EDGE_3x3[][] = new double[][] {
				{ -1.0, -1.0, -1.0 }, { -1.0, +8.0, -1.0 }, { -1.0, -1.0, -1.0 } };
	
		/**
		 * Generates a square box kernel (for blur) with width/height `size`.
		 * 
		 * @param size `size` x `size` box kernel
		 * @return Kernel matrix.
		 */
		public static final double[][] box(int size) {
			// Every weight is 1 / (size * size), for example 1/9 for size 3, so the weights sum to
			// 1 and a flat area keeps its colour. Size 0 yields an empty matrix, which convolution
			// cannot use because it reads kernel[0].
			double res[][] = new double[size][size];
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++)
					res[y][x] = 1. / (size * size);
			return res;
		}
	
		/**
		 * Generates a square gauss box kernel (for blur) with width/height
		 * `size` and a sigma of `size`.
		 * 
		 * @param size `size` x `size` gauss box kernel
		 * @return Kernel matrix.
		 */
		public static final double[][] gauss(int size) {
			// The sigma equals the size, so gauss(5) uses sigma 5.
			return gauss(size, size);
		}
	
		/**
		 * Generates a square gauss box kernel (for blur) with width/height
		 * `size` and the given sigma.
		 * 
		 * @param size
		 *          `size` x `size` gauss box kernel
		 * @param sigma
		 *          Standard deviation.
		 * @return Kernel matrix.
		 */
		public static final double[][] gauss(int size, double sigma) {
			double res[][] = new double[size][size];
			double mul = 0;
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++) {
					// These are offsets from the centre: -1 to 1 for size 3, and -2 to 1 for an
					// even size such as 4.
					int gx = x - size / 2;
					int gy = y - size / 2;
					res[y][x] = 1. / (2. * Math.PI * sigma * sigma)
							* Math.pow(Math.E, -1 * (gx * gx + gy * gy)
									/ (2. * sigma * sigma));
					// mul collects the raw sum so that the second pass scales the weights to sum
					// to 1. The 1 / (2 pi sigma^2) factor therefore cancels out.
					mul += res[y][x];
				}
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++) {
					res[y][x] /= mul;
				}
			return res;
		}
	}

	/**
	 * Commands to be run on an image. E.g. drawings.
	 */
	public static interface ImageOperation {
		/** Run the command on given image. */
		public void run(java.awt.Image image, java.awt.Graphics2D g);
	}
	
}
