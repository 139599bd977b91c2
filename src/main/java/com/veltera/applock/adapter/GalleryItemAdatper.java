/*
 * Backs the album grid with a list of VaultItem and a set of selected adapter positions. While the
 * list is empty it reports a single row, a loading row while isLoading is true and an
 * empty-message row afterwards; otherwise every position is a grid cell. Grid cells carry their
 * position as a view tag, and a tap forwards it to GalleryItemActivity.onListItemSelect, which
 * calls back into toggleSelection. getSelected maps the stored positions back to items.
 */
package com.veltera.applock.adapter;

import android.support.v7.widget.RecyclerView;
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

public class GalleryItemAdatper extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IBaseAdapter {
    private final GalleryItemActivity activity;
    private final List<VaultItem> mItems;
    private final VaultImageLoader imageLoader;
    /**
     * 1 marks video: the video badge is shown, thumbnails are requested with a "video:" prefix and
     * the empty text says there are no videos; any other value is treated as photos.
     */
    private final int type;
    /**
     * Starts true in the constructor so the first empty row is the loader until setLoading(false)
     * is called.
     */
    private boolean isLoading = false;
    /**
     * Returned for every position once there are items; setDisplayType changes it.
     */
    private int displayType = VIEW_TYPE_GRID;
    /**
     * Keys are adapter positions; selectView deletes a key on deselection instead of storing
     * false, so size() equals the number of selected items.
     */
    private SparseBooleanArray mSelectedItemsIds;

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is null until onBindViewHolder has bound the cell.
            if (v.getTag() != null) {
                int pos = (Integer) v.getTag();
                activity.onListItemSelect(pos);
            }
        }
    };

    public GalleryItemAdatper(GalleryItemActivity activity, VaultImageLoader imageLoader, int type) {
        this.type = type;
        this.imageLoader = imageLoader;
        this.activity = activity;
        this.isLoading = true;
        mItems = new ArrayList<>();
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row, so the loader or empty placeholder has position 0
        // to occupy.
        return (getCount() == 0) ? 1 : getCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;
        View view;
        // Only grid cells get the click listener, so placeholder rows cannot be selected.
        if (viewType == VIEW_TYPE_GRID) {
            view = LayoutInflater.from(activity).inflate(R.layout.v_row_image_item, parent, false);
            holder = new AlbumViewHolder(view);
            holder.itemView.setOnClickListener(mItemClickListener);
        } else {
            if (viewType == VIEW_TYPE_LOADER)
                view = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            else {
                view = LayoutInflater.from(activity).inflate(R.layout.item_empty, parent, false);
                TextView tv = (TextView) view.findViewById(R.id.tvEmpty);
                if (tv != null) {
                    tv.setText(type == 1 ? R.string.no_video : R.string.no_photo);
                }
            }
            holder = new EmptyViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_GRID) {
            AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
            bindDefaultFeedItem(position, holder);
            // Storing the position on each bind makes a recycled view report its current position
            // when tapped.
            holder.itemView.setTag(position);
        }
    }

    private void bindDefaultFeedItem(int position, AlbumViewHolder holder) {
        VaultItem item = mItems.get(position);
        if (item != null) {
            if (holder.tvName != null) {
                holder.tvName.setText(item.getFileName());
            }
            if (holder.itemType != null) {
                holder.itemType.setVisibility((type == 1) ? View.VISIBLE
                        : View.INVISIBLE);
            }
            if (holder.sd != null) {
                holder.sd.setVisibility(item.isSdCard() ? View.VISIBLE
                        : View.INVISIBLE);
            }

            if (type == 1) {
                imageLoader.DisplayImage("video:" + item.getThumbPath(), holder.img);
            } else {
                imageLoader.DisplayImage(item.getThumbPath(), holder.img);
            }
            try {
                // SparseBooleanArray.get returns false for positions that were never selected.
                boolean isSeletcted = mSelectedItemsIds.get(position);
                holder.check.setVisibility(isSeletcted ? View.VISIBLE : View.INVISIBLE);
                holder.selected_view.setVisibility(isSeletcted ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    @Override
    public void addItems(List<VaultItem> datas) {
        mItems.addAll(datas);
    }

    @Override
    public void clearDatas() {
        mItems.clear();
    }

    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            // The loader check comes first: 0 items while loading gives the loader, 0 items after
            // loading gives the empty row, and any items give displayType whatever isLoading is.
            if ((isLoading) && (getCount() == 0))
                return VIEW_TYPE_LOADER;
            if (getCount() == 0)
                return VIEW_TYPE_EMPTY;

            return displayType;
        }

        return VIEW_TYPE_EMPTY;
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

    @Override
    public void toggleSelection(int position) {
        // A position not in the array reads as false, so toggling it selects it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    @Override
    public void removeSelection() {
        // Replaces the whole array and rebinds every row so all check marks disappear.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    @Override
    public VaultItem remove(long id) {
        VaultItem item = null;
        for (VaultItem vaultItem : mItems) {
            if (vaultItem.getMediaId() == id) {
                item = vaultItem;
                mItems.remove(vaultItem);
                notifyDataSetChanged();
                break;
            }
        }
        return item;
    }

    @Override
    public ArrayList<VaultItem> getSelected() {
        ArrayList<VaultItem> selected = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            if (mSelectedItemsIds.get(i)) {
                selected.add(mItems.get(i));
            }
        }
        return selected;
    }

    private void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    @Override
    public void selectAll() {
        // Marks every current index; rows added later are not selected.
        for (int i = 0; i < mItems.size(); i++) {
            mSelectedItemsIds.put(i, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isAllSelected() {
        // For example, 4 items with 4 selected positions gives true.
        return getSelectedCount() == getCount();
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        final TextView tvEmpty;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            tvEmpty = (TextView) itemView.findViewById(R.id.tvEmpty);
        }
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private ImageView img;
        private ImageView itemType;
        private ImageView selected_view;
        private ImageView check;
        private ImageView sd;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.adapter_title);
            img = (ImageView) itemView.findViewById(R.id.adapter_image);
            itemType = (ImageView) itemView.findViewById(R.id.adapter_type);
            selected_view = (ImageView) itemView.findViewById(R.id.selected_view);
            check = (ImageView) itemView.findViewById(R.id.itemCheck);
            sd = (ImageView) itemView.findViewById(R.id.adapter_sd);
        }
    }

    @Override
    public void setDisplayType(int type) {
        displayType = type;
        notifyDataSetChanged();
    }

    @Override
    public VaultItem getItem(int position) {
        return mItems.get(position);
    }


}
