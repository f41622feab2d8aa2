/*
 * Tests two groups of rules. The first is which numbers Functions.validateNumber accepts. The
 * second is how DatabaseHandler matches a logged call to a stored destination by access number and
 * time, and how it trims its calls table.
 */
package com.dalratix.android.izitalk;

import static com.dalratix.android.izitalk.AppTestSupport.app;
import static com.dalratix.android.izitalk.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void validateNumberAcceptsOnlyInternationalNumbersOutsideTheHomePrefix() {
        // The home prefix is 44, so British numbers must be refused.
        prefs().edit().putString("prefix", "44").commit();
        Functions functions = new Functions(app());
        // Only international numbers in "+" or "00" form outside the home prefix are accepted;
        // national numbers and numbers that are too short, such as "+49301", are refused.
        assertTrue(functions.validateNumber("+4930123456"));
        assertTrue(functions.validateNumber("004930123456"));
        assertFalse(functions.validateNumber("+447700900123"));
        assertFalse(functions.validateNumber("00447700900123"));
        assertFalse(functions.validateNumber("02071234567"));
        assertFalse(functions.validateNumber("+49301"));
    }

    /**
     * Formats the current time plus an offset in the default locale, in the "yyyy-MM-dd HH:mm:ss"
     * form that callExists is given.
     */
    private static String secondsFromNow(int seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    @Test
    public void callExistsMatchesTheAccessNumberWithinTimeS() {
        prefs().edit().putString("access_number", "+44850000").commit();
        DatabaseHandler db = new DatabaseHandler(app());
        db.insertCall("+4930123456");
        // A time 25 seconds away in either direction matches, and the stored destination is
        // returned, while 40 seconds misses, so the window ends between these.
        assertEquals("+4930123456", db.callExists("+44850000", secondsFromNow(25)));
        assertEquals("+4930123456", db.callExists("+44850000", secondsFromNow(-25)));
        assertNull(db.callExists("+44850000", secondsFromNow(40)));
        // Another access number never matches, even at the same moment.
        assertNull(db.callExists("+44850001", secondsFromNow(0)));
    }

    /**
     * Reads the row count and the smallest call_id, so the test can tell which rows a trim
     * removed.
     */
    private static int[] countAndFirstId(DatabaseHandler db) {
        try (SQLiteDatabase database = db.getReadableDatabase(); Cursor cursor = database.rawQuery("SELECT COUNT(*), MIN(call_id) FROM calls", null)) {
            cursor.moveToFirst();
            return new int[]{cursor.getInt(0), cursor.getInt(1)};
        }
    }

    @Test
    public void deleteCallsTrimsTheOldestHalfAtTwiceTheLimit() {
        DatabaseHandler db = new DatabaseHandler(app());
        for (int i = 0; i < 99; i++) {
            db.insertCall("+4930123456");
        }
        db.deleteCalls();
        // 99 rows are kept as they are.
        assertEquals(99, countAndFirstId(db)[0]);
        db.insertCall("+4930123456");
        db.deleteCalls();
        int[] left = countAndFirstId(db);
        assertEquals(50, left[0]);
        // The 100th row triggers the trim: ids 1 to 50 are removed and 50 rows are left, starting
        // at id 51.
        assertEquals(51, left[1]);
    }
}
