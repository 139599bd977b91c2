/*
 * Lists the device's image or video albums in a two-column grid so the user can pick one. onCreate
 * reads the media kind from the intent and sets up the adapter and grid. It then starts an
 * asynchronous album load whose callback fills the adapter, clears its loading flag and redraws.
 * resume runs the same load again. The adapter decides each row's kind, and the grid's span lookup
 * reads that kind to size the row.
 */
package com.veltera.applock.adapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.veltera.applock.R;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.lazy.VaultImageLoader;
import com.veltera.applock.loading.LoadMediaAsync;
import com.veltera.applock.model.AlbumItem;
import com.veltera.applock.model.VaultItem;
import com.veltera.applock.swipeback.app.SwipeBackActivity;
import com.veltera.applock.vaultmngr.ILoadItemListener;

import java.util.List;

@SuppressLint("NewApi")
public class GalleryAlbumActivity extends SwipeBackActivity {

	private RecyclerView recyclerView;

	private GridLayoutManager mLayoutManager;
	private GalleryAlbumAdapter myAdapter;

	private VaultImageLoader imageLoader;

	/**
	 * Media kind that both album loads request; onCreate sets it from type before either load
	 * starts.
	 */
	private IConstants.V_MEDIA_TYPE fecthInfo = IConstants.V_MEDIA_TYPE.GALLERY_MEDIA_IMAGE;

	
	/**
	 * Media kind from the intent's mediaType extra: 0 selects images and any other value selects
	 * videos. It is handed unchanged to the adapter.
	 */
	private int type = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_album);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Without the extra, type stays 0, so the screen lists image albums.
		if (getIntent().hasExtra("mediaType")) {
			type = getIntent().getIntExtra("mediaType", 0);
		}

		imageLoader = VaultImageLoader.getInstance(this);

		if (type == 0) {
			fecthInfo = IConstants.V_MEDIA_TYPE.GALLERY_MEDIA_IMAGE;
			getSupportActionBar().setTitle(R.string.title_select_image);
		} else {
			fecthInfo = IConstants.V_MEDIA_TYPE.GALLERY_MEDIA_VIDEO;
			getSupportActionBar().setTitle(R.string.title_select_video);
		}

		myAdapter = new GalleryAlbumAdapter(this, imageLoader, type);

		mLayoutManager = new GridLayoutManager(GalleryAlbumActivity.this, 2);

		// Album rows (HEADER) take one of the two spans, so two albums sit side by side. Loading
		// and empty rows take both spans and fill the whole width.
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				switch (myAdapter.getItemViewType(position)) {
				case GalleryAlbumAdapter.HEADER:
					return 1;
				default:
					return 2;
				}
			}
		});

		recyclerView.setLayoutManager(mLayoutManager);

		recyclerView.setAdapter(myAdapter);

		// This callback appends to whatever the adapter already holds and then ends the loading
		// state. refresh is required because neither addItems nor setLoading notifies the view.
		LoadMediaAsync.initLoadValultAsync(GalleryAlbumActivity.this, fecthInfo,
				new ILoadItemListener() {
					@Override
					public void onLoad(List<VaultItem> datas) throws Exception {

					}

					@Override
					public void onLoadAlbum(List<AlbumItem> datas) {
						if (datas != null && datas.size() > 0) {
							myAdapter.addItems(datas);
						}

						myAdapter.setLoading(false);
						myAdapter.refresh();
					}

				});

		checkPermission();
	}

	/**
	 * Runs the same load again (checkPermission calls it once storage may be read). Its results
	 * replace the adapter's current list, so the albums are not listed twice.
	 */
	@Override
	public void resume() {

		LoadMediaAsync.initLoadValultAsync(GalleryAlbumActivity.this, fecthInfo,
				new ILoadItemListener() {
					@Override
					public void onLoad(List<VaultItem> datas) throws Exception {

					}

					@Override
					public void onLoadAlbum(List<AlbumItem> datas) {
						myAdapter.clearDatas();
						if (datas != null && datas.size() > 0) {
							myAdapter.addItems(datas);
						}

						myAdapter.setLoading(false);
						myAdapter.refresh();
					}

				});

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
