/*
 * Checks the data rules My List and search depend on, without any screens. VodDAO is exercised
 * directly: exists matches on id, type and section together. insertFail raises a constraint error
 * on a clash instead of overwriting. updateFail reports how many rows it changed and never
 * inserts. The card adapter's filter is checked on three titles, polling until the result is
 * published because the filter completes asynchronously.
 */
package com.braralin;

import android.database.sqlite.SQLiteConstraintException;

import com.braralin.Adapters.CustomCardAdapter;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.localDB.VodDAO;
import com.braralin.objects.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.braralin.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules My List and the search rest on: VodDAO's exists, insertFail, updateFail; the cards' filter. */
@RunWith(RobolectricTestRunner.class)
public class VodRulesTest {

    @Test
    public void vodRowsAreFoundByIdTypeAndSectionAndFailRatherThanReplace() {
        VodDAO vodDao = AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).vodDao();
        // Starts from an empty table so the clash and the update counts depend only on this test's
        // rows.
        vodDao.clearAll();
        vodDao.insertFail(new VOD(11, "movie", "1", "River Run", "", 0, false, true));
        // exists needs id, type and section all to match; changing either type or section misses.
        assertTrue(vodDao.exists(11, "movie", "1"));
        assertFalse(vodDao.exists(11, "movie", "2"));
        assertFalse(vodDao.exists(11, "serie", "1"));
        try {
            // Same id 11 with another type and section still clashes, and the movie row is left in
            // place.
            vodDao.insertFail(new VOD(11, "serie", "2", "Harbour Lights", "", 0, false, true));
            fail("insertFail replaced a row");
        } catch (SQLiteConstraintException expected) {
            assertEquals("movie", vodDao.select(11, "movie").getType());
        }
        // Updating a missing row changes nothing, returns 0 and does not insert it.
        assertEquals(0, vodDao.updateFail(new VOD(12, "movie", "1", "Second Helping", "", 0, false, true)));
        assertFalse(vodDao.exists(12, "movie", "1"));
        // An existing row is rewritten: 1 row changed, resume time now 9.
        assertEquals(1, vodDao.updateFail(new VOD(11, "movie", "1", "River Run", "", 9, true, false)));
        assertEquals(9, vodDao.select(11, "movie", "1").getResumeTime());
    }

    @Test
    public void cardsFilterKeepsTitlesHoldingTheQueryAndAnEmptyQueryShowsAll() throws Exception {
        List<Object> items = new ArrayList<Object>(Arrays.asList(new Type("movie", "1", 11, "River Run", "", false, 0, false),
                new Type("movie", "1", 12, "Second Helping", "", false, 0, false), new Type("movie", "1", 13, "Heist Hour", "", false, 0, false)));
        final CustomCardAdapter cards = new CustomCardAdapter(RuntimeEnvironment.getApplication(), items, "", "1");
        // "r RUN" in lower case is "r run", which appears inside "river run" but not in the other
        // two titles, so one card remains.
        cards.getFilter().filter("r RUN");
        until(() -> cards.getItemCount() == 1);
        // An empty query brings back all three cards.
        cards.getFilter().filter("");
        until(() -> cards.getItemCount() == 3);
    }
}
