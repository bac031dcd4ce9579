/*
 * Checks HMacSHA256 against a fixed expected digest, and that char arrays and Strings hash alike.
 * It also checks that salts have the requested length and that combine puts the salt first.
 */
package gdi.util.hash;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HashTest {

  @Test
  void hmacWithTheLibraryKey() {
    assertEquals("m5p4lhPKIzO/3c+R9HjKsdb688eSEkdHK6t6NKCBlG8=", HMacSHA256.hashValue("abc"));
    assertEquals(HMacSHA256.hashValue("abc"), HMacSHA256.hashValue(new char[] { 'a', 'b', 'c' }));
  }

  @Test
  void saltsAreRandomAndCombine() {
    assertEquals(16, Salt.random(16).length);
    // 16 bytes as padded Base64 text take 4 * ceil(16 / 3) = 24 characters.
    assertEquals(24, Salt.randomString(16).length());
    assertNotEquals(Salt.randomString(16), Salt.randomString(16));
    assertArrayEquals("saltpw".toCharArray(), Salt.combine("salt", "pw".toCharArray()));
  }
}
