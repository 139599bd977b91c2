package com.veltera.applock.widget.sticky;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid that shows a {@link MasterGridHeadersSimpleAdapter}'s header across its full width before
 * each run of items with one header id. The header of the section at the top stays pinned there
 * while its items scroll under it, and the next header pushes it away.
 */
public class MasterGridHeadersGridView extends GridView {

    private HeadersAdapter headersAdapter;
    private View stickyHeader;
    private int stickyPosition = -1;

    public MasterGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headersAdapter != null)
            headersAdapter.release();
        headersAdapter = null;
        stickyHeader = null;
        stickyPosition = -1;
        if (adapter instanceof MasterGridHeadersSimpleAdapter) {
            headersAdapter = new HeadersAdapter((MasterGridHeadersSimpleAdapter) adapter);
            adapter = headersAdapter;
        }
        super.setAdapter(adapter);
    }

    private int columns() {
        return Math.max(1, getNumColumns());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto-fit columns the count is known only now; the rows are laid out anew for it.
        if (headersAdapter != null && headersAdapter.columns != columns())
            headersAdapter.rebuild();
    }

    private int innerWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headersAdapter == null || getChildCount() == 0)
            return;
        int first = getFirstVisiblePosition();
        View firstChild = getChildAt(0);
        Cell cell = headersAdapter.cells.get(first);
        // The section's own header is fully in view: nothing to pin.
        if (cell.type == Cell.HEADER && firstChild.getTop() >= getPaddingTop())
            return;
        int sectionStart = cell.sectionStart;
        if (stickyHeader == null || stickyPosition != sectionStart) {
            stickyHeader = headersAdapter.adapter.getHeaderView(sectionStart, stickyHeader, this);
            stickyPosition = sectionStart;
        }
        int width = innerWidth();
        stickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = stickyHeader.getMeasuredHeight();
        stickyHeader.layout(0, 0, width, height);

        // The next section's header, once it reaches the pinned one, pushes it up.
        int top = getPaddingTop();
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < headersAdapter.cells.size() && headersAdapter.cells.get(position).type == Cell.HEADER) {
                top = Math.min(top, getChildAt(i).getTop() - height);
                break;
            }
        }
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top);
        stickyHeader.draw(canvas);
        canvas.restore();
    }

    /** One slot of the grid: an item, a header, or an empty cell filling out a row. */
    private static class Cell {
        static final int ITEM = 0, HEADER = 1, FILLER = 2;
        final int type;
        /** The item's position in the user's adapter; for headers and fillers, -1. */
        final int position;
        /** Position of the first item of the section this cell belongs to. */
        final int sectionStart;

        Cell(int type, int position, int sectionStart) {
            this.type = type;
            this.position = position;
            this.sectionStart = sectionStart;
        }
    }

    /**
     * Lays the user's items out in the grid's slots: each section starts a new row with its header,
     * and the rest of that row and of the section's last row are left empty.
     */
    private class HeadersAdapter extends BaseAdapter {
        final MasterGridHeadersSimpleAdapter adapter;
        final List<Cell> cells = new ArrayList<Cell>();
        int columns;
        /** The views of the row being laid out, which its empty cells take their height from. */
        View[] row = new View[1];

        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }

            @Override
            public void onInvalidated() {
                build();
                notifyDataSetInvalidated();
            }
        };

        HeadersAdapter(MasterGridHeadersSimpleAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
            build();
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        void rebuild() {
            build();
            notifyDataSetChanged();
        }

        private void build() {
            cells.clear();
            columns = columns();
            if (row.length != columns)
                row = new View[columns];
            int sectionStart = 0;
            int inSection = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
                    if (i > 0)
                        fillRow(inSection, sectionStart);
                    sectionStart = i;
                    inSection = 0;
                    cells.add(new Cell(Cell.HEADER, -1, i));
                    fillRow(1, i);
                }
                cells.add(new Cell(Cell.ITEM, i, sectionStart));
                inSection++;
            }
        }

        private void fillRow(int used, int sectionStart) {
            int rest = used % columns;
            if (rest != 0) {
                for (int k = rest; k < columns; k++)
                    cells.add(new Cell(Cell.FILLER, -1, sectionStart));
            }
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            Cell cell = cells.get(position);
            return cell.type == Cell.ITEM ? adapter.getItem(cell.position) : null;
        }

        @Override
        public long getItemId(int position) {
            Cell cell = cells.get(position);
            return cell.type == Cell.ITEM ? adapter.getItemId(cell.position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            Cell cell = cells.get(position);
            if (cell.type == Cell.ITEM)
                return adapter.getItemViewType(cell.position);
            return adapter.getViewTypeCount() + cell.type - 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            Cell cell = cells.get(position);
            return cell.type == Cell.ITEM && adapter.isEnabled(cell.position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = cells.get(position);
            View view;
            if (cell.type == Cell.ITEM) {
                view = adapter.getView(cell.position, convertView, parent);
            } else if (cell.type == Cell.HEADER) {
                HeaderCell header = convertView instanceof HeaderCell ? (HeaderCell) convertView
                        : new HeaderCell(getContext());
                View old = header.getChildCount() > 0 ? header.getChildAt(0) : null;
                View content = adapter.getHeaderView(cell.sectionStart, old, header);
                if (content != old) {
                    header.removeAllViews();
                    header.addView(content);
                }
                view = header;
            } else {
                FillerCell filler = convertView instanceof FillerCell ? (FillerCell) convertView
                        : new FillerCell(getContext());
                filler.row = row.clone();
                filler.column = position % columns;
                view = filler;
            }
            row[position % columns] = view;
            return view;
        }
    }

    /** Holds a header and spans the grid's full width from the first column. */
    private class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MasterGridHeadersGridView.this.getMeasuredWidth()
                    - MasterGridHeadersGridView.this.getPaddingLeft() - MasterGridHeadersGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty cell as tall as the cells before it in its row, since the grid steps to the next row
     * by the height of a row's last cell.
     */
    private static class FillerCell extends View {
        View[] row;
        int column;

        FillerCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            for (int i = 0; i < column; i++) {
                if (row[i] != null)
                    height = Math.max(height, row[i].getMeasuredHeight());
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }
}
