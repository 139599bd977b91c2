/*
 * Feeds a RecyclerView grid of vault items from an in-memory list, and shows one placeholder row
 * (the loading layout or an empty message) whenever the list is empty. The host activity fills the
 * list through addItems and setLoading and then calls refresh. getItemViewType picks the layout
 * that onCreateViewHolder inflates for each position, and onBindViewHolder fills only the grid
 * rows. Clicks and long clicks on a row go back to the activity with the holder's adapter
 * position. Selection state is a sparse boolean map keyed by position, shared by toggleSelection,
 * selectAll, getSelected and the binding code, so it tracks positions rather than items.
 */
package com.veltera.applock.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.lazy.VaultImageLoader;
import com.veltera.applock.model.VaultItem;

import java.util.ArrayList;
import java.util.List;

public class VaultItemAdatper extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IBaseAdapter {

    /**
     * Backing list; it is final and only changed in place, and getAllData hands out this same
     * instance, so callers see later changes.
     */
    private final List<VaultItem> mItems;

    private final VaultImageLoader imageLoader;

    /**
     * Holds the views of one grid cell; binding null-checks the title, type and sd views and
     * guards the check overlays with a try block.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private ImageView img, itemType, selected_view, check, sd;

        public AlbumViewHolder(final View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.adapter_title);
            img = (ImageView) itemView.findViewById(R.id.adapter_image);
            itemType = (ImageView) itemView.findViewById(R.id.adapter_type);
            selected_view = (ImageView) itemView.findViewById(R.id.selected_view);
            check = (ImageView) itemView.findViewById(R.id.itemCheck);
            sd = (ImageView) itemView.findViewById(R.id.adapter_sd);
        }

    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        final TextView tvEmpty;

        public EmptyViewHolder(final View itemView) {
            super(itemView);
            tvEmpty = (TextView) itemView.findViewById(R.id.tvEmpty);
        }
    }

    /**
     * True until the owner calls setLoading(false); while it is true and the list is empty, the
     * placeholder row uses the loading layout instead of the empty message.
     */
    private boolean isLoading = false;

    private final VaultItemActivity
            activity;

    /**
     * Starts in the loading state with no items and no selection. type 0 uses the photo empty text
     * and thumbnail key, and type 1 uses the video ones.
     */
    public VaultItemAdatper(VaultItemActivity activity, VaultImageLoader imageLoader, int type) {
        this.type = type;
        this.imageLoader = imageLoader;
        this.activity = activity;
        isLoading = true;
        mItems = new ArrayList<>();
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        // When the list is empty, one extra row is reported so the placeholder has a position to
        // fill; 0 items gives a count of 1, and 5 items gives 5.
        int count = getCount();
        if (count == 0) {
            count = 1;
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // Only grid rows get listeners; they are attached once per holder rather than on every
        // bind, and they find the holder through the view tag set in onBindViewHolder.
        if (viewType == VIEW_TYPE_GRID) {
            view = LayoutInflater.from(activity).inflate(R.layout.v_row_image_item, parent, false);
            AlbumViewHolder holder = new AlbumViewHolder(view);
            holder.itemView.setOnClickListener(mItemClickListener);
            holder.itemView.setOnLongClickListener(mItemLongClickListener);
            viewHolder = holder;
        } else {
            view = (VIEW_TYPE_LOADER == viewType)
                    ? LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false)
                    : LayoutInflater.from(activity).inflate(R.layout.item_empty, parent, false);
            EmptyViewHolder holder = new EmptyViewHolder(view);

            // Only the empty layout gets the message text; the loader layout is left as inflated.
            if (VIEW_TYPE_LOADER != viewType) {
                TextView tv = (TextView) view.findViewById(R.id.tvEmpty);
                if (tv != null) {
                    tv.setText(type == 0 ? R.string.no_photo_vault : R.string.no_video_vault);
                }
            }
            viewHolder = holder;
        }
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Placeholder rows need no binding. The tag must be set here so the click listeners can
        // recover the holder.
        if (getItemViewType(position) == VIEW_TYPE_GRID) {
            AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
            bindDefaultFeedItem(position, holder);
            holder.itemView.setTag(holder);
        }
    }

    private void bindDefaultFeedItem(int position, AlbumViewHolder holder) {
        // position indexes mItems directly; this holds because grid rows are produced only while
        // the list is non-empty.
        VaultItem item = mItems.get(position);
        if (item != null) {
            if (holder.tvName != null) {
                holder.tvName.setText(item.getTitle());
            }
            if (holder.itemType != null) {
                holder.itemType.setVisibility(type == 1 ? View.VISIBLE : View.INVISIBLE);
            }
            if (holder.sd != null) {
                holder.sd.setVisibility(item.isSdCard() ? View.VISIBLE : View.INVISIBLE);
            }
            // Photos build a loader key from the thumbnail path plus its rotation after a colon,
            // and videos use only the path, each with its own prefix; any other type value leaves
            // the image as it was.
            if (type == 0) {
                imageLoader.DisplayImage("ecrypted:" + item.getThumbPath() + ":" + item.getRotation(), holder.img);
            } else if (type == 1) {
                imageLoader.DisplayImage("ecryptedVid:" + item.getThumbPath(), holder.img);
            }
            // Both overlays follow the flag for this position; SparseBooleanArray returns false
            // for positions never put, so unselected rows hide them.
            try {
                boolean isSeletcted = mSelectedItemsIds.get(position);
                holder.check.setVisibility(isSeletcted ? View.VISIBLE : View.INVISIBLE);
                holder.selected_view.setVisibility(!isSeletcted ? View.INVISIBLE : View.VISIBLE);

            } catch (Exception e) {
            }
        }
    }

    private final View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                final VaultItemAdatper.AlbumViewHolder holder = (VaultItemAdatper.AlbumViewHolder) v.getTag();
                // The position is read at click time, so it reflects the current list; it can be
                // -1 while the holder is being updated, and selectView ignores negative positions.
                int pos = holder.getAdapterPosition();
                activity.onItemClick(pos, holder.itemView);
            }
        }
    };

    private final View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (v.getTag() != null) {
                final VaultItemAdatper.AlbumViewHolder holder = (VaultItemAdatper.AlbumViewHolder) v.getTag();
                int pos = holder.getAdapterPosition();

                // Returning true consumes the long press, so a normal click does not also fire.
                activity.onListItemSelect(pos);
                return true;
            }

            return false;

        }
    };


    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    @Override
    public void addItems(List<VaultItem> items) {
        // Appends without notifying; refresh must follow for the grid to update.
        mItems.addAll(items);
    }

    @Override
    public void clearDatas() {
        mItems.clear();

    }

    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * View type returned for real rows; setDisplayType changes it for every row at once, and any
     * value other than VIEW_TYPE_GRID or the loader type is inflated with the empty layout.
     */
    private int displayType = VIEW_TYPE_GRID;

    @Override
    public int getItemViewType(final int position) {

        // 2 = loading, 3 = empty, otherwise the current display type
        int viewType = VIEW_TYPE_EMPTY;
        // With loading on and 0 items the result is the loader type; with loading off and 0 items
        // it stays the empty type; with 3 items every position gets displayType.
        if (mItems != null) {
            if (isLoading && mItems.size() == 0) {
                viewType = VIEW_TYPE_LOADER;
            } else if (mItems.size() != 0) {
                viewType = displayType;
            }

        }

        return viewType;
    }


    @Override
    public int getViewType(int position) {
        return getItemViewType(position);
    }

    @Override
    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return this;
    }

    @Override
    public List<VaultItem> getAllData() {
        return mItems;
    }

    private SparseBooleanArray mSelectedItemsIds;
    private final int type;

    @Override
    public synchronized void toggleSelection(final int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void remove(final VaultItem item) {
        // Selection keys are positions, and this removal does not shift them.
        mItems.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public void removeSelection() {
        // Replaces the map rather than clearing it, then redraws so every overlay is hidden.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    @Override
    public VaultItem remove(long id) {
        VaultItem selected = null;
        for (VaultItem item : mItems) {
            if (item.getId() == id) {
                selected = item;
                break;
            }
        }
        if (null != selected) {
            mItems.remove(selected);
            notifyDataSetChanged();
        }
        return selected;
    }


    @Override
    public ArrayList<VaultItem> getSelected() {
        final ArrayList<VaultItem> selected = new ArrayList<>();

        // Walks positions in list order, so the result follows display order; keys at or past the
        // list size are ignored.
        for (int i = 0; i < mItems.size(); i++) {
            if (mSelectedItemsIds.get(i)) {
                selected.add(mItems.get(i));
            }
        }
        Log.e("mSelectedItemsIds", "" + mSelectedItemsIds);

        return selected;
    }

    private void selectView(final int position, final boolean value) {
        // Negative positions, such as -1 from a holder with no adapter position, are ignored.
        if (position >= 0) {
            if (value) {
                mSelectedItemsIds.put(position, value);
            } else {
                mSelectedItemsIds.delete(position);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getSelectedCount() {
        Log.e("mSelectedItemsIds", "" + mSelectedItemsIds);
        // Counts stored keys, which are all true because deselection deletes them.
        return mSelectedItemsIds.size();
    }

    @Override
    public void selectAll() {
        // Sets a key for each index from 0 to size-1; with 4 items, keys 0 to 3 are set.
        for (int i = 0; i < mItems.size(); i++) {
            mSelectedItemsIds.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Deletes only keys inside the list range.
     */
    public void deSelectAll() {
        for (int i = 0; i < mItems.size(); i++) {
            mSelectedItemsIds.delete(i);
        }
        notifyDataSetChanged();

    }

    @Override
    public boolean isAllSelected() {
        // Compares counts, not positions; with 0 items and no selection it returns true.
        return getSelectedCount() == getCount();
    }

    @Override
    public void setDisplayType(int displayType) {
        this.displayType = displayType;
        notifyDataSetChanged();
    }

    @Override
    public VaultItem getItem(int position) {
        return mItems.get(position);
    }
}
