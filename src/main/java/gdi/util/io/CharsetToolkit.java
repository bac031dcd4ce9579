package gdi.util.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Guesses the encoding of a text from its first bytes.
 */
public class CharsetToolkit {

  private final byte[] buffer;

  public CharsetToolkit(final byte[] buffer) {
    this.buffer = buffer;
  }

  /**
   * A byte-order mark first; else UTF-8 when the bytes are valid UTF-8 (plain ASCII included),
   * else windows-1252 (ISO-8859-1 where that is not available).
   *
   * @return the guessed charset, never null
   */
  public Charset guessEncoding() {
    final byte[] b = buffer;
    if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
      return StandardCharsets.UTF_8;
    }
    if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
      return StandardCharsets.UTF_16BE;
    }
    if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
      return StandardCharsets.UTF_16LE;
    }

    int i = 0;
    while (i < b.length) {
      final int c = b[i] & 0xFF;
      final int following;
      if (c < 0x80) {
        following = 0;
      } else if (c >= 0xC2 && c <= 0xDF) {
        following = 1;
      } else if (c >= 0xE0 && c <= 0xEF) {
        following = 2;
      } else if (c >= 0xF0 && c <= 0xF4) {
        following = 3;
      } else {
        return fallback();
      }
      for (int k = 1; k <= following; k++) {
        if (i + k >= b.length) {
          // the buffer ends inside a sequence
          return StandardCharsets.UTF_8;
        }
        if ((b[i + k] & 0xC0) != 0x80) {
          // zero padding after the text ends inside a sequence
          return b[i + k] == 0 && isPadding(i + k) ? StandardCharsets.UTF_8 : fallback();
        }
      }
      i += following + 1;
    }
    return StandardCharsets.UTF_8;
  }

  private boolean isPadding(final int from) {
    for (int i = from; i < buffer.length; i++) {
      if (buffer[i] != 0) {
        return false;
      }
    }
    return true;
  }

  private static Charset fallback() {
    return Charset.isSupported("windows-1252") ? Charset.forName("windows-1252") : StandardCharsets.ISO_8859_1;
  }
}
