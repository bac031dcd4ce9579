/*
 * Makes random byte arrays or Base64 strings of them, and joins char arrays end to end.
 */
package gdi.util.hash;

import java.security.SecureRandom;
import java.util.Base64;

public class Salt {
  private static final SecureRandom RANDOM = new SecureRandom();

  public static byte[] random(int size) {
    byte[] res = new byte[size];
    for (int k=0; k<20; k++) {
      for (int i = 0; i < size; i++) {
        // Each of 20 rounds adds a value in [-128, 127); the byte cast wraps the sum, e.g. 100 +
        // 50 gives -106.
        res[i] = (byte) (-128 + 255 * RANDOM.nextDouble() + res[i]);
      }
    }
    return res;
  }

  public static String randomString(int size) {
    byte[] res = random(size);
    return Base64.getEncoder().encodeToString(res);
  }

  public static char[] combine(String one, char[] two) {
    return combine(one.toCharArray(), two);
  }

  public static char[] combine(char[] one, char[] two) {
    // All of one comes first, then all of two.
    char[] res = new char[one.length+two.length];
    for (int i=0; i<one.length; i++) {
      res[i] = one[i];
    }
    for (int i=0; i<two.length; i++) {
      res[i+one.length] = two[i];
    }
    return res;
  }

}
