package com.veltera.applock.widget.sticky;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter whose items fall in sections: items next to each other with one header id share one
 * header, shown above them by {@link MasterGridHeadersGridView}.
 */
public interface MasterGridHeadersSimpleAdapter extends ListAdapter {

    long getHeaderId(int position);

    /**
     * The header of the section that the item at position opens.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
