package gdi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class Serialize {

    /**
     * Serializes an object into a byte array.
     */
    public static byte[] serializeToByteArray(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(100);
        // An IOException, such as for an object that is not serializable, is thrown on unchecked.
        try {
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(o);
            oos.close();
            out.close();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static String serialize(Object o){
        // Uses the URL-safe Base64 alphabet, so the text must be decoded with the URL decoder, as
        // deserialize does.
        return new String(Base64.getUrlEncoder().encode(serializeToByteArray(o)));
    }

    public static Object deserialize(String s){
        // Malformed Base64 throws IllegalArgumentException here instead of returning null.
        byte[] data = Base64.getUrlDecoder().decode(s);
        return deserializeFromByteArray(data);
    }

    /**
     * Bring an object back to life; returns null if that fails.
     */
    public static Object deserializeFromByteArray(byte[] data) {
        ByteArrayInputStream inp = new ByteArrayInputStream(data);
        Object res = null;
        // Failure returns null, which looks the same as a serialized null object.
        try {
            ObjectInputStream ois = new ObjectInputStream(inp);
            res = ois.readObject();
            ois.close();
            inp.close();
        } catch (IOException | ClassNotFoundException e) {
        }

        return res;
    }
}
