/*
 * Feeds a list of gallery albums to a RecyclerView and shows one placeholder row while the list is
 * empty. getItemViewType picks each row's kind from the loading flag and the list size.
 * onCreateViewHolder and onBindViewHolder then build and fill an album, loading or empty row for
 * that kind. Callers change the list with addItems or clearDatas and must call refresh afterwards,
 * since neither notifies the view. Tapping an album row recovers its holder through the view tag
 * and opens GalleryItemActivity with the album's data and a shared-element transition.
 */
package com.veltera.applock.adapter;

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
import com.veltera.applock.common.AppConsts;
import com.veltera.applock.lazy.VaultImageLoader;
import com.veltera.applock.model.AlbumItem;

import java.util.ArrayList;
import java.util.List;

public class GalleryAlbumAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * HEADER is the album row and also the default displayType; IS_LOADING is the spinner row, and
	 * HIDDEN is the empty-list row.
	 */
	public static final int HEADER = 0;
	public static final int IS_LOADING = 2;
	public static final int HIDDEN = 3;

	/**
	 * A value of 1 also adds the video: prefix to thumbnail paths and shows the type icon on each
	 * row.
	 */
	private int type = 0;// 0: image, 1: video
	/**
	 * The constructor sets this to true, so the single row is a loading row until
	 * setLoading(false) is called.
	 */
	private boolean isLoading = false;

	private final List<AlbumItem> mItems;
	private GalleryAlbumActivity activity;
	private int displayType = HEADER;

	private VaultImageLoader imageLoader;
	private boolean showThumb = true;

	public GalleryAlbumAdapter(final GalleryAlbumActivity activity,
			VaultImageLoader imageLoader, int type) {
		this.type = type;
		this.imageLoader = imageLoader;
		mItems = new ArrayList<AlbumItem>();
		this.activity = activity;
		showThumb = true;
		isLoading = true;
	}

	@Override
	public int getItemCount() {
		int itemResult = getCount();

		// A count of zero would draw nothing, so one placeholder row stands in for the empty list.
		// getItemViewType decides whether that row shows as loading or as empty.
		if (itemResult == 0)
			return 1;// EMPTY ROW
		else {
			return itemResult;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {

		RecyclerView.ViewHolder holder = null;
		View view;

		// Only album rows get the click listener, which depends on the holder tag that
		// onBindViewHolder sets.
		if (viewType == HEADER) {
			view = LayoutInflater.from(activity).inflate(
					R.layout.v_row_album_item, parent, false);
			AlbumViewHolder h = new AlbumViewHolder(view);
			holder = h;
			h.itemView.setOnClickListener(mItemClickListener);
		} else {
			if (viewType == IS_LOADING) {
				// LOADING ITEM
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_loading, parent, false);
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_empty, parent, false);
			}
			holder = new EmptyViewHolder(view);
		}

		return holder;
	}

	public static class EmptyViewHolder extends RecyclerView.ViewHolder {

		final TextView tvEmpty;

		public EmptyViewHolder(View itemView) {
			super(itemView);
			tvEmpty = (TextView) itemView.findViewById(R.id.tvEmpty);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			final int position) {

		// Placeholder rows bind only the empty row's text.
		if (getItemViewType(position) == HEADER) {
			AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
			try {
				bindDefaultFeedItem(position, holder);
				// The tag lets the one shared click listener get back to this holder and its
				// current adapter position.
				holder.itemView.setTag(holder);
			} catch (IndexOutOfBoundsException e) {
			}
		} else {
			TextView tv = ((EmptyViewHolder) viewHolder).tvEmpty;
			if (tv != null) {
				// Set on each bind, as a reused holder may outlive a permission grant: no albums
				// if storage write permission is granted, otherwise a permission notice.
				if (AppConsts.checkIsPermisstionGranted(activity,
						"android.permission.WRITE_EXTERNAL_STORAGE")) {
					tv.setText(R.string.no_album);
				} else {
					tv.setText(R.string.no_write_permit);
				}
			}
		}
	}

	private void bindDefaultFeedItem(int position, AlbumViewHolder holder)
			throws IndexOutOfBoundsException {
		// position indexes mItems directly. This works because album rows exist only while the
		// list is non-empty, and then the item count equals the list size.
		AlbumItem album = mItems.get(position);
		if (album != null) {
			if (holder.tvName != null) {
				holder.tvName.setText(album.getName());
			}

			if (holder.itemType != null) {
				holder.itemType.setVisibility(type == 1 ? View.VISIBLE
						: View.INVISIBLE);
			}

			String path = album.getThumb();
			if (path != null) {
				if (type == 1)// video
				{
					// A thumbnail path p is handed to the loader as video:p. onItemClick builds
					// the same string for the thumb_path extra.
					path = "video:" + path;
				}
				imageLoader.DisplayImage(path, holder.img);
			}
		}

	}

	public static class AlbumViewHolder extends RecyclerView.ViewHolder {

		private TextView tvName;
		private ImageView img, itemType;

		public AlbumViewHolder(View itemView) {
			super(itemView);
			tvName = (TextView) itemView.findViewById(R.id.adapter_title);
			img = (ImageView) itemView.findViewById(R.id.adapter_image);
			itemType = (ImageView) itemView.findViewById(R.id.adapter_type);
		}
	}

	private View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				GalleryAlbumAdapter.AlbumViewHolder holder = (GalleryAlbumAdapter.AlbumViewHolder) v
						.getTag();

				int pos = holder.getAdapterPosition();

				// NO_POSITION while the list is being refreshed, before the next layout pass.
				if (pos != RecyclerView.NO_POSITION)
					onItemClick(pos, holder.img);
			}
		}
	};

	public void onItemClick(int pos, View v) {
		// pos comes from getAdapterPosition and indexes mItems the same way the bind step does.
		AlbumItem album = mItems.get(pos);
		Intent in = new Intent(activity, GalleryItemActivity.class);
		in.putExtra("json", album.getJson());
		String path = album.getThumb();
		if (path != null) {
			if (type == 1)// video
			{
				path = "video:" + path;
			}
			in.putExtra("thumb_path", path);
		}
		in.putExtra("mediaType", type);
		// Each position gets its own name, for example pos 3 gives view_trans3. The name is set on
		// the tapped image and sent as the transition extra, so the opened screen can match it.
		String transitionName = "view_trans" + pos;
		ViewCompat.setTransitionName(v, transitionName);
		in.putExtra("transition", transitionName);
		ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat
				.makeSceneTransitionAnimation(activity, v, transitionName);
		// The screen is started for a result from the host activity, with request code 2.
		ActivityCompat.startActivityForResult(activity, in, 2,
				transitionActivityOptions.toBundle());
	}

	public int getCount() {
		return mItems.size();
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	/**
	 * Redraws only when the value actually changes.
	 */
	public void setAlbum(boolean show) {
		if (show != showThumb) {
			showThumb = show;
			notifyDataSetChanged();
		}
	}

	public void addItems(List<AlbumItem> items) {
		mItems.addAll(items);
	}

	public void clearDatas() {
		mItems.clear();
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		if (mItems != null) {
			// Loading takes priority only while the list is empty. With isLoading true and 0 items
			// the row is IS_LOADING, with isLoading false and 0 items it is HIDDEN, and with 5
			// items every row uses displayType even if isLoading is still true.
			if (isLoading && mItems.size() == 0) {
				return IS_LOADING;
			} else if (mItems.size() != 0) {
				return displayType;
			}
		}
		return HIDDEN;
	}

	/**
	 * Any value other than HEADER or IS_LOADING makes album rows inflate and bind as empty rows,
	 * because onCreateViewHolder and onBindViewHolder handle every other kind that way.
	 */
	public void setDisplayType(int type) {
		this.displayType = type;
		notifyDataSetChanged();
	}

}
