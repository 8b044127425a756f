/*
 * Exercises several glib components under Robolectric on one throwaway Activity: a GListView drawn
 * into a shared vertical LinearLayout whose children the tests read back by index, GDBAdapter
 * reads over a GDBHelper database, GUtils' distance, GProgressDlg's accumulated message, and
 * GFragAdapter inside a ViewPager. The list helper wires the click and remove callbacks into the
 * clicked and removed lists, so assertions can see exactly which row objects reached them. Dialog
 * buttons and pager changes post work to the main looper, so each such step is followed by an idle
 * before anything is checked.
 */
package com.belrirex.glib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.Pair;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J23: a caller of the glib parts the app does not use: GListView, GException and GFragAdapter (its support
 * Fragment runs on the android.arch.lifecycle stand-in in stubs/lifecycle); GUtils' distance, GProgressDlg's log, GDBAdapter's reads.
 */
@RunWith(RobolectricTestRunner.class)
public class GlibPartsTest {

    /**
     * JUnit builds a new test object for every test method, so each test gets its own activity,
     * layout and callback lists.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * GListView adds its header and row views straight into this layout, so in these tests child 0
     * is the header and child i is the i-th shown row.
     */
    private final LinearLayout parent = new LinearLayout(act);
    /**
     * Rows handed to the click and remove callbacks, in the order they arrived.
     */
    private final List<JSONObject> clicked = new ArrayList<>();
    private final List<JSONObject> removed = new ArrayList<>();

    /** Columns: name (weight 2), amount (right), a description and a hidden code; header and "-" buttons. */
    private GListView list() {
        parent.setOrientation(LinearLayout.VERTICAL);
        act.setContentView(parent);
        // The tests below show how these columns behave: "kod" draws no cell but still appears in
        // the HTML export. "napomena" has no title, so the export header shows its key, and it is
        // left out of getAllasOneJSON.
        GListView lv = new GListView(act, parent, new GColumnData[]{
                new GColumnData("ime", "Ime", 2, false, false),
                new GColumnData("iznos", "Iznos", 1, Gravity.RIGHT, false, false),
                new GColumnData("napomena", true, false),
                new GColumnData("kod", false, true)}, true, true);
        lv.setOnItemClickListener(new GItemClick() {
            @Override public void onGItemClick(JSONObject row) { clicked.add(row); }
        });
        lv.setOnItemRemoveListener(new GItemRemove() {
            @Override public void onGItemRemove(JSONObject row) { removed.add(row); }
        });
        return lv;
    }

    /**
     * org.json's parser is lenient and accepts unquoted keys and single-quoted strings, which the
     * row literals in these tests rely on.
     */
    private static JSONArray rows(String json) throws Exception {
        return new JSONArray(json);
    }

    /**
     * The cast holds because every child the list adds is a row container, including the header.
     */
    private ViewGroup row(int i) {
        return (ViewGroup) parent.getChildAt(i);
    }

    @Test
    public void listShowsClicksRemovesExports() throws Exception {
        GListView lv = list();
        // Selection is switched on because the checks after the click expect both a selected item
        // and a highlighted row.
        lv.setSelectionType(true);
        lv.loadRows(rows("[{ime:'Ana',iznos:120,napomena:'hitno',kod:'A1'},{ime:'Bob',iznos:80,napomena:'',kod:'B2'}]"));
        assertEquals("header and two rows", 3, parent.getChildCount());
        assertEquals("Iznos", ((TextView) row(0).getChildAt(1)).getText().toString());
        // Four children: cells for ime, iznos and napomena plus the remove button; the hidden kod
        // column adds nothing.
        assertEquals("hidden code not shown: 3 cells and the button", 4, row(1).getChildCount());
        assertEquals("80", ((TextView) row(2).getChildAt(1)).getText().toString());

        // Child 2 is Bob's row, since child 0 is the header; clicking its first cell should reach
        // the click callback with Bob's object.
        row(2).getChildAt(0).performClick();
        assertEquals("Bob", clicked.get(0).getString("ime"));
        assertEquals("B2", lv.getSelectedItem().getString("kod"));
        // The selected row's background is expected to be a ColorDrawable of this exact color.
        assertEquals(Color.parseColor("#314b6e"), ((ColorDrawable) row(2).getBackground()).getColor());

        // Child 3 is the remove button, placed after the three visible cells.
        row(1).getChildAt(3).performClick();   // "-" on Ana, then Cancel: stays
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's button handling runs through the main looper, so it is drained before the
        // row count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lv.getCount());
        row(1).getChildAt(3).performClick();   // again, OK: gone
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana", removed.get(0).getString("ime"));
        assertEquals(1, lv.getCount());
        // What is left is the header plus Bob's row.
        assertEquals(2, parent.getChildCount());

        // Worked total: after Cica is added, the summed "iznos" column gives 80 + 20 = 100 in the
        // final row, and every other cell is empty. The first argument true adds the header row,
        // which uses "Din" after the retitle and the bare key for the untitled column.
        lv.addRow(new JSONObject("{ime:'Cica',iznos:20,napomena:'x',kod:'C3'}"));
        lv.setColTitle("iznos", "Din");
        assertEquals("<tr>\n<th>Ime</th><th>Din</th><th>napomena</th><th>kod</th></tr>\n"
                + "<tr>\n<td>Bob</td><td>80</td><td></td><td>B2</td></tr>\n"
                + "<tr>\n<td>Cica</td><td>20</td><td>x</td><td>C3</td></tr>\n"
                + "<tr>\n<td></td><td>100</td><td></td><td></td></tr>\n",
                lv.exportToHtmlTableRows(true, new String[]{"iznos"}));

        assertEquals("nema", new GException("nema").getMessage());
    }

    /** A row without a column's key is refused whole; export for the database leaves the rows whole. */
    @Test
    public void badRowAndExportKeepTheTable() throws Exception {
        // Bob lacks "iznos", and Cica, who comes after him, is not added either. The toast and the
        // counts show that the batch stops at the first bad row.
        GListView lv = list();
        lv.addRows(rows("[{ime:'Ana',iznos:1,napomena:'n',kod:'A'},{ime:'Bob',napomena:'n',kod:'B'},{ime:'Cica',iznos:2,napomena:'n',kod:'C'}]"));
        assertEquals("Incorrect keys in recived data!", ShadowToast.getTextOfLatestToast());
        assertEquals("only Ana shows and counts", 2, parent.getChildCount());
        assertEquals(1, lv.getCount());

        // getAllasOneJSON wraps the rows under the given key and drops "napomena". The export
        // below still shows "n", which proves the table's own rows are unchanged.
        JSONArray forDb = lv.getAllasOneJSON("rows").getJSONArray("rows");
        assertEquals(false, forDb.getJSONObject(0).has("napomena"));
        // false leaves out the header row and null leaves out the totals row, so only the single
        // data row remains.
        assertEquals("<tr>\n<td>Ana</td><td>1</td><td>n</td><td>A</td></tr>\n", lv.exportToHtmlTableRows(false, null));
    }

    /** A table's reads (all rows, raw query, first match, count) leave no cursor open. */
    @Test
    public void tableReadsCloseTheirCursors() throws Exception {
        // Maps each table name to its create statement for GDBHelper.
        HashMap<String, String> sql = new HashMap<>();
        sql.put("t", "create table t (_id integer primary key autoincrement, ime text)");
        GDBAdapter t = new GDBAdapter("t", new GDBHelper(act, "glib.db", 1, sql));
        t.insert(new JSONObject("{ime:'Ana'}"));
        assertEquals(1, t.getAll(null, null).size());
        assertEquals(1, t.getAllRaw("SELECT * FROM t").size());
        assertEquals("Ana", t.getFirst(new JSONObject("{ime:'Ana'}"), null).getString("ime"));
        assertEquals(1, t.getCount());
        // After all four read paths, the app's count of open cursors must be back to zero.
        assertEquals(0, com.nordanix.utaxi.AppRun.openCursors());
    }

    /** 0.01 degree north and east at 45 degrees: about 1111 m and 786 m. */
    @Test
    public void distanceInMeters() {
        // Worked number: 0.01 degree of latitude is about 111.13 km × 0.01 = 1111.3 m. The same
        // step in longitude is scaled by cos 45° ≈ 0.7071, giving about 785.8 m. The tolerance is
        // 0.5 m.
        assertEquals(1111.3, GUtils.getDistanceInMeters(45, 19, 45.01, 19), 0.5);
        assertEquals(785.8, GUtils.getDistanceInMeters(45, 19, 45, 19.01), 0.5);
    }

    /** The multi-line progress log takes styled text too. */
    @Test
    public void progressLinesTakeStyledText() {
        GProgressDlg dlg = new GProgressDlg(act);
        // false selects the multi-line mode, in which each setMessage call is expected to add a
        // line rather than replace the text.
        dlg.useSimpleMessageSystem(false);
        dlg.setMessage("prvi");
        dlg.setMessage(new SpannableString("drugi"));
        // The accumulated text is only reachable through the private field. Both the String and
        // the SpannableString end up as lines, each followed by a newline.
        assertEquals("prvi\ndrugi\n", ReflectionHelpers.getField(dlg, "mMessage").toString());
    }

    /**
     * A pager of two fragments on a support activity: titles, items, the page shown follows the pager,
     * and removing all leaves no page and no fragment in the manager.
     */
    @Test
    public void fragAdapterPagesFragments() {
        // A support FragmentActivity is needed because GFragAdapter takes the support
        // FragmentManager.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        // A fragment pager adapter adds its fragments into the ViewPager's container by id and
        // refuses a pager without one.
        pager.setId(View.generateViewId());
        host.setContentView(pager);
        List<Pair<String, Fragment>> pages = new ArrayList<>();
        pages.add(new Pair<>("Voznje", new Fragment()));
        pages.add(new Pair<>("Poruke", new Fragment()));
        GFragAdapter adapter = new GFragAdapter(host.getSupportFragmentManager(), pages);
        pager.setAdapter(adapter);
        // Lets the pager lay out its pages and the fragment transactions commit.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getCount());
        assertEquals("Poruke", adapter.getPageTitle(1));
        assertSame(pages.get(1).second, adapter.getItem(1));
        // The pager's default offscreen limit of one keeps the neighbouring page added even though
        // it is not shown.
        assertTrue(pages.get(0).second.isResumed() && pages.get(1).second.isAdded());
        assertTrue(pages.get(0).second.getUserVisibleHint());

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pages.get(1).second.getUserVisibleHint());
        assertFalse(pages.get(0).second.getUserVisibleHint());

        // After this and an idle, the adapter must report no pages and the support manager must
        // hold no fragments.
        adapter.removeAllfragments();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getCount());
        assertTrue(host.getSupportFragmentManager().getFragments().isEmpty());
    }
}
