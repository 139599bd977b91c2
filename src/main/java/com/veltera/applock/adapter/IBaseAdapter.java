/*
 * Contract GalleryItemActivity uses to drive its grid adapter: item list and loading state,
 * selection by position, removal by media id, and access to the RecyclerView.Adapter itself
 * through getAdapter.
 */
package com.veltera.applock.adapter;

import android.support.v7.widget.RecyclerView;

import com.veltera.applock.model.VaultItem;

import java.util.ArrayList;
import java.util.List;

public interface IBaseAdapter {
    /**
     * getViewType returns one of these; the activity's span lookup gives GRID one column and the
     * others the full width.
     */
    public static final int VIEW_TYPE_GRID = 0;
    public static final int VIEW_TYPE_LOADER = 2;
    public static final int VIEW_TYPE_EMPTY = 3;

    public void addItems(List<VaultItem> datas);

    public void refresh();

    public int getCount();

    public int getViewType(int position);

    public void setLoading(boolean loading);

    public void clearDatas();

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter();

    public void removeSelection();

    public void toggleSelection(int postion);

    public int getSelectedCount();

    public void selectAll();

    public boolean isAllSelected();

    public List<VaultItem> getAllData();

    public ArrayList<VaultItem> getSelected();

    public VaultItem remove(long id);

    public void setDisplayType(int displayType);

    public VaultItem getItem(int position);
}
