/*
 * Tests a file-backed Database with the fields name and city. Datasets are created from values in
 * field order, looked up by field, streamed, changed, stored and loaded again into a new Database.
 */
package gdi.util.io.database;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

    @TempDir
    Path dir;

    @Test
    void createQueryStoreAndReload() {
        String file = dir.resolve("users.json").toString();
        Database db = new Database(file, "name", "city");
        db.createEmptyDataset();
        db.createDataset("Ada", "London");
        db.createDataset("Konrad", "Berlin");
        db.createDataset("Grace", "Berlin");

        // The empty dataset counts too, so the size is 1 + 3 = 4, and the empty dataset is at
        // index 0.
        assertEquals(4, db.size());
        // Of the two Berlin entries, the first one created, Konrad, is returned.
        assertEquals("Konrad", db.getDatasetWhere("city", "Berlin").getString("name"));
        assertNull(db.getDatasetWhere("city", "Paris"));
        assertEquals(List.of("Konrad", "Grace"), db.stream().filter(d -> "Berlin".equals(d.getString("city")))
                .map(d -> d.getString("name")).collect(Collectors.toList()));

        db.getDataset(0).put("name", "Alan");
        db.store();

        // The field list given here is not used for loaded data: values added later still map to
        // name and city, as stored in the file.
        Database reloaded = new Database(file, "ignored");
        assertEquals(4, reloaded.size());
        // The change to the formerly empty dataset survived store.
        assertEquals("Alan", reloaded.getDataset(0).getString("name"));
        assertEquals("London", reloaded.getDatasetWhere("name", "Ada").getString("city"));
        reloaded.createDataset("Hedy", "Vienna");
        assertEquals("Vienna", reloaded.getDatasetWhere("name", "Hedy").getString("city"));
    }
}
