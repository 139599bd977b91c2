package com.veltera.applock.widget.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots that the finger joins into a pattern. Crossing a cell adds it; going straight
 * from a cell to one two steps away also adds the unused cell between them. The listener hears when
 * a pattern starts, grows, is finished (finger lifted) or is dropped (touch cancelled).
 */
public class BaseLockPatternView extends View {

    static final int MATRIX_WIDTH = 3;
    static final int MATRIX_SIZE = MATRIX_WIDTH * MATRIX_WIDTH;

    /** Time Animate mode spends on each cell of the pattern it plays. */
    private static final int MILLIS_PER_CELL_ANIMATED = 700;
    /** A touch this far from a dot's centre (as a share of a grid square) hits the cell. */
    private static final float HIT_FACTOR = 0.35f;
    private static final float DOT_FACTOR = 0.10f;
    private static final float RING_FACTOR = 0.30f;
    private static final int DEFAULT_SIZE_DP = 240;

    private static final int COLOR_DOT = 0xFF90A4AE;
    private static final int COLOR_CORRECT = 0xFF29B6F6;
    private static final int COLOR_ANIMATE = 0xFF66BB6A;
    private static final int COLOR_WRONG = 0xFFE53935;

    /**
     * A cell of the grid. Cells are equal when their row and column are.
     */
    public static class Cell {
        private static final Cell[][] CELLS = new Cell[MATRIX_WIDTH][MATRIX_WIDTH];

        static {
            for (int row = 0; row < MATRIX_WIDTH; row++) {
                for (int column = 0; column < MATRIX_WIDTH; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /** The cell at row, column (each 0..2). */
        public static Cell of(int row, int column) {
            if (row < 0 || row >= MATRIX_WIDTH || column < 0 || column >= MATRIX_WIDTH) {
                throw new IllegalArgumentException("no cell at " + row + "," + column);
            }
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            return row * MATRIX_WIDTH + column;
        }
    }

    /**
     * How the pattern is shown: as drawn, played back cell by cell, or marked wrong.
     */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(MATRIX_SIZE);
    private final boolean[][] mPatternDrawLookup = new boolean[MATRIX_WIDTH][MATRIX_WIDTH];
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    private OnPatternListener mOnPatternListener;
    private boolean mInStealthMode = false;
    private boolean mEnableHapticFeedback = true;
    private boolean mPatternInProgress = false;
    private float mInProgressX = -1;
    private float mInProgressY = -1;
    private long mAnimatingPeriodStart;
    private float mSquareWidth;
    private float mSquareHeight;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BaseLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    /** In stealth mode neither the path nor the chosen cells are drawn, except when Wrong. */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    /** When enabled, each newly added cell gives a short vibration. */
    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mEnableHapticFeedback = tactileFeedbackEnabled;
    }

    /** Shows the given pattern; Animate plays it cell by cell. */
    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        mPattern.clear();
        mPattern.addAll(pattern);
        clearPatternDrawLookup();
        for (Cell cell : pattern) {
            mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
        }
        setDisplayMode(displayMode);
    }

    /** A copy of the current pattern. */
    public List<Cell> getPattern() {
        return new ArrayList<Cell>(mPattern);
    }

    public DisplayMode getDisplayMode() {
        return mPatternDisplayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mPatternDisplayMode = displayMode;
        if (displayMode == DisplayMode.Animate) {
            mAnimatingPeriodStart = SystemClock.elapsedRealtime();
            mPatternInProgress = false;
        }
        invalidate();
    }

    /** Empties the pattern and returns to Correct mode; the listener is not told. */
    public void clearPattern() {
        mPattern.clear();
        clearPatternDrawLookup();
        mPatternInProgress = false;
        mPatternDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    private void clearPatternDrawLookup() {
        for (boolean[] row : mPatternDrawLookup) {
            Arrays.fill(row, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int side = Math.min(available(widthMeasureSpec, preferred), available(heightMeasureSpec, preferred));
        setMeasuredDimension(side, side);
    }

    /** The grid is square and as large as it may be; it has a preferred size only when unbounded. */
    private static int available(int measureSpec, int preferred) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? preferred : MeasureSpec.getSize(measureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mSquareWidth = (w - getPaddingLeft() - getPaddingRight()) / (float) MATRIX_WIDTH;
        mSquareHeight = (h - getPaddingTop() - getPaddingBottom()) / (float) MATRIX_WIDTH;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * mSquareWidth;
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * mSquareHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                addHit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addHit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addHit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (mPatternInProgress) {
                    mPatternInProgress = false;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternDetected(getPattern());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mPatternInProgress) {
                    clearPattern();
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternCleared();
                    }
                }
                break;
            default:
                return false;
        }
        mInProgressX = event.getX();
        mInProgressY = event.getY();
        invalidate();
        return true;
    }

    /**
     * Adds the cell under x, y if it is new, after the unused cell it jumped over, if any. The
     * first cell starts the pattern.
     */
    private void addHit(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell == null || mPatternDrawLookup[cell.getRow()][cell.getColumn()]) {
            return;
        }
        if (!mPatternInProgress) {
            mPatternInProgress = true;
            mPatternDisplayMode = DisplayMode.Correct;
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternStart();
            }
        }
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                Cell between = Cell.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
                if (!mPatternDrawLookup[between.getRow()][between.getColumn()]) {
                    addCell(between);
                }
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
        mPattern.add(cell);
        if (mEnableHapticFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCellAdded(getPattern());
        }
    }

    private Cell cellAt(float x, float y) {
        int row = hitIndex(y, getPaddingTop(), mSquareHeight);
        int column = hitIndex(x, getPaddingLeft(), mSquareWidth);
        return row >= 0 && column >= 0 ? Cell.of(row, column) : null;
    }

    private int hitIndex(float pos, float start, float square) {
        float radius = Math.min(mSquareWidth, mSquareHeight) * HIT_FACTOR;
        for (int i = 0; i < MATRIX_WIDTH; i++) {
            if (Math.abs(pos - (start + (i + 0.5f) * square)) <= radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(mSquareWidth, mSquareHeight);
        int count = mPattern.size();
        float endX = -1;
        float endY = -1;
        if (mPatternInProgress) {
            endX = mInProgressX;
            endY = mInProgressY;
        }
        if (mPatternDisplayMode == DisplayMode.Animate && count > 0) {
            long elapsed = SystemClock.elapsedRealtime() - mAnimatingPeriodStart;
            int shown = (int) (elapsed / MILLIS_PER_CELL_ANIMATED) + 1;
            if (shown < count) {
                float part = (elapsed % MILLIS_PER_CELL_ANIMATED) / (float) MILLIS_PER_CELL_ANIMATED;
                Cell from = mPattern.get(shown - 1);
                Cell to = mPattern.get(shown);
                endX = centerX(from.getColumn()) + part * (centerX(to.getColumn()) - centerX(from.getColumn()));
                endY = centerY(from.getRow()) + part * (centerY(to.getRow()) - centerY(from.getRow()));
                count = shown;
                postInvalidateOnAnimation();
            }
        }

        int color = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG
                : mPatternDisplayMode == DisplayMode.Animate ? COLOR_ANIMATE : COLOR_CORRECT;
        boolean showPattern = !mInStealthMode || mPatternDisplayMode == DisplayMode.Wrong;

        if (showPattern && count > 0) {
            mPathPaint.setColor(color);
            mPathPaint.setAlpha(160);
            mPathPaint.setStrokeWidth(size * DOT_FACTOR);
            for (int i = 1; i < count; i++) {
                Cell from = mPattern.get(i - 1);
                Cell to = mPattern.get(i);
                canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
                        centerX(to.getColumn()), centerY(to.getRow()), mPathPaint);
            }
            if (endX >= 0) {
                Cell last = mPattern.get(count - 1);
                canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), endX, endY, mPathPaint);
            }
        }

        mRingPaint.setColor(color);
        mRingPaint.setStrokeWidth(size * 0.04f);
        for (int row = 0; row < MATRIX_WIDTH; row++) {
            for (int column = 0; column < MATRIX_WIDTH; column++) {
                boolean chosen = showPattern && mPattern.subList(0, count).contains(Cell.of(row, column));
                mDotPaint.setColor(chosen ? color : COLOR_DOT);
                canvas.drawCircle(centerX(column), centerY(row), size * DOT_FACTOR, mDotPaint);
                if (chosen) {
                    canvas.drawCircle(centerX(column), centerY(row), size * RING_FACTOR, mRingPaint);
                }
            }
        }
    }
}
