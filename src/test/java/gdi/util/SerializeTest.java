/*
 * Checks that a HashMap survives serialize then deserialize, and that an unserializable Object
 * surfaces as an UncheckedIOException. It also checks that comma-separated integers parse with
 * spaces ignored and that a blank string gives an empty list.
 */
package gdi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class SerializeTest {

    @Test
    void roundTrip() {
        java.util.HashMap<String, Integer> map = new java.util.HashMap<>();
        map.put("a", 1);
        assertEquals(map, Serialize.deserialize(Serialize.serialize(map)));
        assertThrows(java.io.UncheckedIOException.class, () -> Serialize.serialize(new Object()));
    }

    @Test
    void integerLists() {
        assertEquals(List.of(1, 2, 3), Arrays.newArrayListOfIntegers(" 1, 2 ,3 "));
        assertEquals(List.of(), Arrays.newArrayListOfIntegers("  "));
    }
}
