/*
 * Drives a BaseLockPatternView laid out at 300 by 300 with synthetic touch events and records
 * every listener callback in order. One drag crosses seven cells, including one cell that is only
 * jumped over. The test then checks the detected cell order, the exact callback sequence, that
 * getPattern matches the detected list, and that clearPattern empties it. The touch helper builds,
 * dispatches and recycles one MotionEvent per call.
 */
package com.veltera.applock.widget.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.veltera.applock.widget.pattern.BaseLockPatternView.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseLockPatternViewTest {
    /**
     * The listener appends here, and the test compares the whole sequence, so both the order and
     * the count of the entries matter.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * Only onPatternDetected sets this; it stays null if detection never fires.
     */
    private List<Cell> detected;

    @Test
    public void aDragReportsTheCrossedCellsInOrderAndClearPatternEmptiesIt() {
        BaseLockPatternView view = new BaseLockPatternView(RuntimeEnvironment.getApplication(), null);
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(exactly300, exactly300);
        // The view needs a size before any touch, since cell positions come from its laid-out
        // bounds.
        view.layout(0, 0, 300, 300);
        view.setOnPatternListener(new BaseLockPatternView.OnPatternListener() {
            public void onPatternStart() { calls.add("start"); }
            public void onPatternCleared() { calls.add("cleared"); }
            // Each entry records the pattern size at that moment, so "added3" means the third cell
            // was just appended.
            public void onPatternCellAdded(List<Cell> pattern) { calls.add("added" + pattern.size()); }
            public void onPatternDetected(List<Cell> pattern) { calls.add("detected"); detected = pattern; }
        });

        // Cell centres are 50, 150 and 250. Along the top row and down the right column step by
        // step, then in one jump from (2,2) to (2,0), which takes (2,1) with it.
        touch(MotionEvent.ACTION_DOWN, 50, 50, view);
        // Steps of 10 along y = 50 pass the centres at x = 150 and x = 250, which adds the two
        // remaining cells of the top row.
        for (int x = 60; x <= 250; x += 10) touch(MotionEvent.ACTION_MOVE, x, 50, view);
        // Going down x = 250 passes y = 150 and y = 250, which adds (1,2) and then (2,2).
        for (int y = 60; y <= 250; y += 10) touch(MotionEvent.ACTION_MOVE, 250, y, view);
        touch(MotionEvent.ACTION_MOVE, 50, 250, view);
        touch(MotionEvent.ACTION_UP, 50, 250, view);

        assertEquals(Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 2),
                Cell.of(2, 2), Cell.of(2, 1), Cell.of(2, 0)), detected);
        // There is a single start, one added entry per cell (seven, the jumped-over cell
        // included), then detected, with no cleared call during the drag.
        assertEquals(Arrays.asList("start", "added1", "added2", "added3", "added4", "added5",
                "added6", "added7", "detected"), calls);
        assertEquals(detected, view.getPattern());

        view.clearPattern();
        assertTrue(view.getPattern().isEmpty());
    }

    private static void touch(int action, float x, float y, View view) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. Dispatching through
        // dispatchTouchEvent sends the event along the view's normal touch path, and recycle
        // returns it to the pool once dispatch is done.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
