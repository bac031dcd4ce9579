/*
 * Computes an HMAC-SHA256 of text, bytes or chars and returns it Base64-encoded, or null on any
 * failure. Each overload turns its input into bytes and passes it down to the two-argument form;
 * without a key, the UTF-8 bytes of a fixed string are used.
 */
package gdi.util.hash;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMacSHA256 {
  public static String hashValue(String value) {
    try {
      return hashValue(value.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  public static String hashValue(byte[] value) {
    try {
      return hashValue(value, "GdI".getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  public static String hashValue(char[] value) {
    byte[] v = new byte[value.length];
    for (int i = 0; i < v.length; i++) {
      // Each char is narrowed to its low 8 bits, so chars above 255 differ from their UTF-8 bytes.
      v[i] = (byte) value[i];
    }
    return hashValue(v);
  }

  public static String hashValue(byte[] value, byte[] key) {
    try {
      // Get an hmac_sha256 key from the raw key bytes
      Mac hmacSha256 = Mac.getInstance("hmacSHA256");
      SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
      hmacSha256.init(secret_key);
      byte[] res = hmacSha256.doFinal(value);
      return Base64.getEncoder().encodeToString(res);
    } catch (Exception e) {
      return null;
    }
  }

}
