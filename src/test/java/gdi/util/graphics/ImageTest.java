/*
 * Tests the colour model and SingleImage. It covers conversions between RGB, HSV, CMYK and 0 to
 * 255 integer colours, pixel access, per-pixel filters, and sequential against parallel
 * convolution. It also covers a PNG round trip through Assets, the release of locks after a
 * failing operation, and loading numbered frames into an AnimatedImage.
 */
package gdi.util.graphics;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import gdi.util.io.Assets;

class ImageTest {

	@TempDir
	Path dir;

	@Test
	void colorConversions() {
		Color orange = new Color(1, 0.2, 0);
		Color.HSV hsv = orange.hsv();
		assertEquals(orange, Color.fromHSV(hsv.h, hsv.s, hsv.v));
		assertEquals(orange, hsv.toRGB());
		// For (1, 0.2, 0), k = 1 - max = 0, so c = 1 - r = 0, m = 1 - g = 0.8 and y = 1 - b = 1.
		assertEquals(0.0f, orange.cymk().c, 1e-6);
		assertEquals(0.8f, orange.cymk().m, 1e-6);
		assertEquals(1.0f, orange.cymk().y, 1e-6);
		assertEquals(0.0f, orange.cymk().k, 1e-6);
		// 0.2 * 255 = 51.
		assertEquals(new Color.IntColor(255, 51, 0), orange.intColor());
		assertEquals(orange.intColor().color().intColor(), orange.intColor());
		// Two equal IntColors collapse into one set entry, which needs hashCode to agree with
		// equals.
		assertEquals(1, new java.util.HashSet<>(java.util.List.of(orange.intColor(), new Color.IntColor(255, 51, 0))).size());
	}

	@Test
	void drawFilterSaveAndLoad() throws Exception {
		SingleImage img = new SingleImage(8, 6, false);
		img.setPixel(2, 3, Color.RED);
		assertEquals(Color.RED, img.getPixel(2, 3));
		// A new image starts black.
		assertEquals(Color.BLACK, img.getPixel(0, 0));

		Image inverted = img.forEach(c -> new Color(1 - c.r, 1 - c.g, 1 - c.b));
		assertEquals(Color.CYAN, ((SingleImage) inverted).getPixel(2, 3));
		assertEquals(Color.WHITE, ((SingleImage) inverted).getPixel(0, 0));

		// Red spreads into the neighbouring pixel (1, 2) under the 3 by 3 box. The parallel
		// version with argument 3 must match it at every pixel, borders included.
		SingleImage blurred = (SingleImage) img.convolution(Image.ConvolutionKernels.BOX_3x3);
		SingleImage parallel = (SingleImage) img.parallelConvolution(3, Image.ConvolutionKernels.BOX_3x3);
		assertTrue(blurred.getPixel(1, 2).r > 0);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				assertEquals(blurred.getPixel(x, y), parallel.getPixel(x, y), x + "," + y);

		File file = dir.resolve("saved.png").toFile();
		assertTrue(img.save(file));
		SingleImage loaded = (SingleImage) Assets.loadImage(file.getAbsolutePath());
		assertEquals(8, loaded.getWidth());
		assertEquals(Color.RED, loaded.getPixel(2, 3));

		// an operation that fails leaves the image and the back buffer unlocked
		assertThrows(IllegalStateException.class, () -> img.perform((i, g) -> {
			throw new IllegalStateException();
		}, false));
		// The lock is probed from another thread, so a lock still held by the test thread shows as
		// taken even if it allowed re-entry.
		assertTrue(java.util.concurrent.CompletableFuture.supplyAsync(() -> {
			boolean free = img.tryLock(false);
			if (free)
				img.unlock(false);
			return free;
		}).get());
		BackBufferedImage buffer = new BackBufferedImage(8, 6, false);
		assertThrows(IllegalStateException.class, () -> buffer.present(v -> {
			throw new IllegalStateException();
		}));
		// swap must complete after the failed present; the timeout turns a blocked swap into a
		// failure.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), buffer::swap);
	}

	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void animatedImageLoadsNumberedFrames() throws Exception {
		for (int i = 1; i <= 3; i++) {
			new SingleImage(4, 4, true).save(dir.resolve("walk" + i + ".png").toFile());
		}
		// The pattern matches walk1 to walk3, so three frames are loaded.
		assertEquals(3, new AnimatedImage(dir + File.separator + "walk%d.png").getNumberOfFrames());
		// a name without a frame number is one frame, not the same file over and over
		assertEquals(1, new AnimatedImage(dir + File.separator + "walk2.png").getNumberOfFrames());
	}
}
