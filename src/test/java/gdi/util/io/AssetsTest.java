/*
 * Tests text loading in Assets, which must give the same string whether the file holds UTF-8 or
 * ISO-8859-1 bytes. It also tests class path lookups that return null for missing files, and
 * CharsetToolkit's guesses on short byte buffers.
 */
package gdi.util.io;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetsTest {

  @TempDir
  Path dir;

  @Test
  void loadsTextInItsEncoding() throws Exception {
    final String text = "Grüße aus Köln\n";
    final Path utf8 = Files.write(dir.resolve("utf8.txt"), text.getBytes(StandardCharsets.UTF_8));
    final Path latin1 = Files.write(dir.resolve("latin1.txt"), text.getBytes(StandardCharsets.ISO_8859_1));
    assertEquals(text, Assets.loadTextFile(utf8.toString()));
    assertEquals(text, Assets.loadTextFile(latin1.toString()));
  }

  @Test
  void findsFilesOnTheClassPathAndNotMissingOnes() {
    // the test classes folder is on the class path; this class's file is found below it
    assertNotNull(Assets.findFile("gdi/util/io/AssetsTest.class"));
    assertNull(Assets.findFile("no/such/file.txt"));
    assertNull(Assets.loadTextFileOrNull("no/such/file.txt"));
  }

  @Test
  void guessesEncodings() {
    final byte[] cut = new byte[8];
    cut[0] = 'a';
    cut[1] = (byte) 0xC3; // the first byte of an ü, then the zero padding
    // A UTF-8 sequence cut off by the end of the buffer still counts as UTF-8.
    assertEquals(StandardCharsets.UTF_8, new CharsetToolkit(cut).guessEncoding());
    // Likewise, a three-byte sequence missing its last byte at the end still counts as UTF-8.
    assertEquals(StandardCharsets.UTF_8, new CharsetToolkit(new byte[] { 'a', (byte) 0xE2, (byte) 0x82 }).guessEncoding());
    // 0xFC followed by a plain 'b' is not a valid UTF-8 sequence.
    assertNotEquals(StandardCharsets.UTF_8, new CharsetToolkit(new byte[] { (byte) 0xFC, 'b', 0 }).guessEncoding());
    // FF FE is the UTF-16 little-endian byte order mark.
    assertEquals(StandardCharsets.UTF_16LE, new CharsetToolkit(new byte[] { (byte) 0xFF, (byte) 0xFE, 'a', 0 }).guessEncoding());
  }
}
