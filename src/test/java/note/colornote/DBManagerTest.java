package note.colornote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class DBManagerTest extends AppTestBase {

    /**
     * Label ids are stored as "a|b|"; empty pieces and a missing value read as no labels.
     */
    @Test
    public void labelIdsSurviveStorage() {
        ArrayList<String> ids = new ArrayList<>(Arrays.asList("a", "b"));
        assertEquals("a|b|", DBManager.joinIds(ids));
        assertEquals(ids, DBManager.splitIds(DBManager.joinIds(ids)));
        assertEquals(0, DBManager.splitIds(null).size());
        assertEquals(Arrays.asList("a"), DBManager.splitIds("|a||"));
    }
}
