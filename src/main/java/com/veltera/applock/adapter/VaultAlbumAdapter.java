/*
 * Backs a RecyclerView of vault albums for one media type, with a loading row or an empty row when
 * the list has no items. The owner changes the list with addItems or clearDatas and then calls
 * refresh, because those methods do not notify the view themselves. setLoading also takes effect
 * only on the next rebind. getItemViewType picks the row kind, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills album rows with thumbnails requested from
 * VaultImageLoader. Tapping a row opens VaultItemActivity with a shared-element transition on its
 * image.
 */
package com.veltera.applock.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.fragments.VaultAlbumFragment;
import com.veltera.applock.lazy.VaultImageLoader;
import com.veltera.applock.model.AlbumItem;

import java.util.ArrayList;
import java.util.List;

public class VaultAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    // 0 = photos, 1 = videos
    private int type = 0;
    private VaultImageLoader imageLoader;
    private final List<AlbumItem> mItems;
    /**
     * Set to true in the constructor, so an empty adapter shows the loading row until
     * setLoading(false) and a refresh.
     */
    private boolean isLoading = false;
    /**
     * Used as the view type of every row once the list is non-empty, and only 0 inflates and binds
     * the album row layout.
     */
    private int displayType = 0;
    /**
     * When false, rows show the fixed thumb drawable instead of loading an image; setAlbum changes
     * it.
     */
    private boolean showThumb = true;

    public VaultAlbumAdapter(VaultAlbumFragment frag, VaultImageLoader imageLoader, int type) {
        this.type = type;
        this.imageLoader = imageLoader;
        this.mItems = new ArrayList<>();
        activity = frag.getActivity();
        showThumb = true;
        isLoading = true;
    }

    @Override
    public int getItemCount() {
        int count = getCount();
        // Reports one row when the list is empty so the loading or empty placeholder has a slot;
        // for example, 0 items gives 1 and 5 items gives 5.
        return count == 0 ? 1 : count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(activity).inflate(R.layout.v_row_album_item, viewGroup, false);
            holder = new VaultAlbumAdapter.AlbumViewHolder(view);

            // One shared listener serves every album row and finds the row through the tag that
            // onBindViewHolder sets.
            holder.itemView.setOnClickListener(mItemClickListener);
        } else {
            // 2 = loading placeholder, otherwise empty placeholder
            if (viewType == 2) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_loading, viewGroup, false);
            } else {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_empty, viewGroup, false);
                TextView tv = (TextView) view.findViewById(R.id.tvEmpty);
                if (tv != null) {
                    // A type of 0 shows the photo message, and any other value shows the video
                    // message.
                    tv.setText(type == 0 ? R.string.no_photo_vault : R.string.no_video_vault);
                }
            }
            holder = new EmptyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        int viewType = getItemViewType(pos);
        if (viewType == 0) {
            final AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
            try {
                // An IndexOutOfBoundsException for a position past the end of the list is caught
                // below, which leaves the row unbound.
                bindDefaultFeedItem(pos, viewHolder);
                viewHolder.itemView.setTag(viewHolder);
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * This method updates the viewHolder by reading the feed item at the position given.
     */
    private void bindDefaultFeedItem(int position, AlbumViewHolder holder) throws IndexOutOfBoundsException {
        AlbumItem album;
        album = mItems.get(position);
        if (album != null) {
            if (holder.tvName != null) {
                holder.tvName.setText(album.getName());
            }
            if (holder.itemType != null) {
                // The badge appears only for videos, and INVISIBLE keeps its space in the layout.
                holder.itemType.setVisibility(type == 1 ? View.VISIBLE : View.INVISIBLE);
            }
            if (!showThumb) {
                holder.img.setImageResource(R.drawable.thumb);
            } else {
                if (type == 0) {
                    // The loader key joins a prefix, the thumbnail and the rotation with colons;
                    // for example, thumb t with rotation 90 gives ecrypted:t:90. onItemClick
                    // passes the same key to the viewer.
                    imageLoader.DisplayImage("ecrypted:" + album.getThumb() + ":" + album.getRotation(), holder.img);
                } else if (type == 1) {
                    imageLoader.DisplayImage("ecryptedVid:" + album.getThumb(), holder.img);
                }
            }
        }
    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                AlbumViewHolder holder = (AlbumViewHolder) v.getTag();
                // getAdapterPosition returns NO_POSITION for a row that is being removed or not
                // yet laid out, so taps on such rows are ignored.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION)
                    onItemClick(pos, holder.img);
            }
        }
    };

    public void onItemClick(int pos, View v) {
        AlbumItem album = mItems.get(pos);
        Intent in = new Intent(activity, VaultItemActivity.class);
        in.putExtra("json", album.getJson());
        if (type == 0) {
            in.putExtra("thumb_path", "ecrypted:" + album.getThumb() + ":" + album.getRotation());
        } else {
            in.putExtra("thumb_path", "ecryptedVid:" + album.getThumb());
        }
        in.putExtra("mediaType", type);

        // The name is unique per position, for example view_trans3 for row 3, and is sent in the
        // intent so the started activity can match the shared image.
        String transitionName = "view_trans" + pos;
        ViewCompat.setTransitionName(v, transitionName);
        in.putExtra("transition", transitionName);
        ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v, transitionName);
        // The result comes back to the activity's onActivityResult under request code 235.
        ActivityCompat.startActivityForResult(activity, in, 235, transitionActivityOptions.toBundle());
    }

    public int getCount() {
        return mItems.size();
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        final TextView tvEmpty;

        public EmptyViewHolder(View v) {
            super(v);
            tvEmpty = (TextView) v.findViewById(R.id.tvEmpty);
        }
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private ImageView img;
        private ImageView itemType;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            this.tvName = (TextView) itemView.findViewById(R.id.adapter_title);
            this.img = (ImageView) itemView.findViewById(R.id.adapter_image);
            this.itemType = (ImageView) itemView.findViewById(R.id.adapter_type);
        }
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setAlbum(boolean show) {
        // Rebinds only when the value actually changes, which avoids a needless full refresh.
        if (show != showThumb) {
            showThumb = show;
            notifyDataSetChanged();
        }
    }

    public void addItems(List<AlbumItem> list) {
        // Does not notify the RecyclerView, so call refresh afterwards.
        mItems.addAll(list);
    }

    public void clearDatas() {
        mItems.clear();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // 2 = loading placeholder, 3 = empty placeholder
        if (mItems != null) {
            // Loading takes priority only while the list is empty, and once items exist the
            // loading flag is ignored.
            if (isLoading && mItems.size() == 0)
                return 2;
            else if (mItems.size() != 0)
                return displayType;
            else
                return 3;
        }

        return 3;
    }

    public void setDisplayType(int type) {
        this.displayType = type;
        notifyDataSetChanged();
    }

}
