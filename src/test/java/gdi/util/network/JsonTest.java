/*
 * Checks Json parsing, typed getters, shared nested objects, round trips through toString, and
 * what put returns.
 */
package gdi.util.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void parsesTypedAndNestedValues() {
        Json j = Json.fromJson("{\"a\":{\"b\":1},\"n\":2.9,\"s\":\"text\",\"ok\":true,\"l\":[1,2]}");
        // n holds 2.9, so getInteger returns 2 by dropping the fraction, and getString on a number
        // gives null instead of converting it.
        assertEquals(2, j.getInteger("n"));
        assertEquals(2.9, j.getDouble("n"));
        assertEquals("text", j.getString("s"));
        assertNull(j.getString("n"));
        assertTrue(j.getBoolean("ok"));
        // Numbers inside lists come back as Double, hence 1.0 and 2.0.
        assertEquals(List.of(1.0, 2.0), j.getList("l"));

        Json a = j.getJson("a");
        assertEquals(1, a.getInteger("b"));
        // the nested object is shared with its parent
        a.put("c", "new");
        assertEquals("new", j.getJson("a").getString("c"));

        Json built = new Json();
        built.put("x", 1);
        built.put("inner", Json.fromJson("{\"y\":\"z\"}"));
        Json back = Json.fromJson(built.toString());
        assertEquals(1, back.getInteger("x"));
        assertEquals("z", back.getJson("inner").getString("y"));

        // an Integer over a parsed Double: the old value has another type
        assertNull(j.put("n", 3));
        assertEquals(3, j.get("n"));
        // Empty input parses to an empty object instead of failing.
        assertEquals("{}", Json.fromJson("").toString());
    }
}
