/*
 * Checks that MasterGridHeadersGridView, set to two columns, puts a header row before each run of
 * items that share a header id, that every header spans the full grid width, and that the layout
 * follows the adapter after notifyDataSetChanged. The test adapter derives header ids from each
 * item's text. The shown helper lays the grid out at 400 by 800 and turns its child views into a
 * string, which the test compares exactly.
 */
package com.veltera.applock.widget.sticky;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MasterGridHeadersGridViewTest {

    /** Items named by their text; an item's header id is the number before the dot. */
    private static class Adapter extends BaseAdapter implements MasterGridHeadersSimpleAdapter {
        /**
         * The test edits this list in place and then calls notifyDataSetChanged so the grid picks
         * up the change.
         */
        List<String> items = new ArrayList<>();

        public int getCount() { return items.size(); }
        public Object getItem(int position) { return items.get(position); }
        public long getItemId(int position) { return position; }
        /**
         * For example, "2.c" splits on a literal dot into "2", giving id 2. An item without a
         * leading number throws NumberFormatException.
         */
        public long getHeaderId(int position) { return Long.parseLong(items.get(position).split("\\.")[0]); }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is built on every call and convertView is ignored. Items are 40 high and
            // headers 30.
            return text(parent, items.get(position), 40);
        }

        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // The header text is "H" plus the header id, so a position with id 2 shows "H2".
            return text(parent, "H" + getHeaderId(position), 30);
        }

        private static TextView text(ViewGroup parent, String text, int height) {
            TextView view = new TextView(parent.getContext());
            view.setText(text);
            view.setHeight(height);
            return view;
        }
    }

    /** The texts in the grid from top to bottom, left to right, with "|" where a row starts. */
    private static String shown(MasterGridHeadersGridView grid) {
        grid.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 800);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // A child that is a ViewGroup is read through its first child; these wrapped children
            // are the ones treated as headers below.
            if (child instanceof ViewGroup)
                child = ((ViewGroup) child).getChildAt(0);
            // Any child without text at the expected place is left out of the string.
            if (!(child instanceof TextView))
                continue;
            View cell = grid.getChildAt(i);
            // A view at left 0 starts a row and is marked "|"; any other view gets a space. For
            // example, "|1.a 1.b" is one row holding two items.
            out.append(cell.getLeft() == 0 ? "|" : " ").append(((TextView) child).getText());
            // A child that was unwrapped above is a header, and its row must fill the whole 400
            // pixel width.
            if (child != cell)
                assertEquals("a header spans the grid", 400, cell.getWidth());
        }
        return out.toString();
    }

    @Test
    public void showsAHeaderBeforeEachRunAndFollowsTheAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MasterGridHeadersGridView grid = new MasterGridHeadersGridView(activity, null);
        grid.setNumColumns(2);
        Adapter adapter = new Adapter();
        adapter.items.addAll(Arrays.asList("1.a", "1.b", "2.c"));
        grid.setAdapter(adapter);
        // Three items in two columns give four rows: H1, then 1.a and 1.b, then H2, then 2.c.
        assertEquals("|H1|1.a 1.b|H2|2.c", shown(grid));

        // Renaming the second item to "2.b" moves it under header 2. Header 1 then covers only
        // 1.a, and 2.b joins 2.c in one row.
        adapter.items.set(1, "2.b");
        adapter.notifyDataSetChanged();
        assertEquals("|H1|1.a|H2|2.b 2.c", shown(grid));
    }
}
