/*
 * Tests the PricelistDetails activity, opened with countryName and countryId extras, against the
 * stub OperatorService. The price rows load asynchronously: each test waits until the list has an
 * adapter, then idles the main looper so the rows are laid out before they are read. Clicking a
 * row shows or hides its prefix line, and a country with no prices shows the server's message as a
 * toast.
 */
package com.dalratix.android.izitalk;

import static com.dalratix.android.izitalk.AppTestSupport.app;
import static com.dalratix.android.izitalk.AppTestSupport.finishTasks;
import static com.dalratix.android.izitalk.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class PricelistDetailsTest {

    @Before
    public void setUp() throws Exception {
        // The stub must be listening before the activity is built, because setup() already starts
        // the price request.
        OperatorService.start(OperatorService.PORT);
    }

    private PricelistDetails open(String countryName, String countryId) {
        // setup() runs create, start and resume, so loading begins before open returns.
        return Robolectric.buildActivity(PricelistDetails.class, new Intent(app(), PricelistDetails.class)
                .putExtra("countryName", countryName).putExtra("countryId", countryId)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        finishTasks();
    }

    @Test
    public void countryListsDestinationsAndTogglesPrefixes() throws Exception {
        PricelistDetails activity = open("United Kingdom", "44");
        assertEquals("United Kingdom", activity.getTitle().toString());
        ListView list = activity.getListView();
        waitFor(() -> list.getAdapter() != null);
        // The adapter can arrive before the rows are laid out, and getChildAt needs that layout.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(1);
        assertEquals("United Kingdom Mobile", ((TextView) row.findViewById(R.id.destination)).getText().toString());
        assertEquals("0.08 EUR", ((TextView) row.findViewById(R.id.price)).getText().toString());
        TextView prefixes = row.findViewById(R.id.prefixes);
        assertEquals("+447", prefixes.getText().toString());
        // Prefixes start hidden, the first click on a row shows them and the second hides them
        // again.
        assertEquals(View.GONE, prefixes.getVisibility());
        list.performItemClick(row, 1, 1);
        assertEquals(View.VISIBLE, prefixes.getVisibility());
        list.performItemClick(row, 1, 1);
        assertEquals(View.GONE, prefixes.getVisibility());

        ListView italy = open("Italy", "39").getListView();
        waitFor(() -> italy.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The Italian destination has no prefixes, so its prefix text is empty.
        assertEquals("", ((TextView) italy.getChildAt(1).findViewById(R.id.prefixes)).getText().toString());
    }

    @Test
    public void countryWithoutPricesShowsTheServersError() throws Exception {
        // For id "381" the stub returns an error, and its text is shown verbatim as a toast.
        open("Serbia", "381");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No prices for this country", ShadowToast.getTextOfLatestToast());
    }
}
