/*
 * Shows vault albums in a two-column grid: images when the "type" argument is 0, videos otherwise.
 * LoadMediaAsync delivers albums to onLoadAlbum, which fills the VaultAlbumAdapter, ends its
 * loading state and rebuilds the options menu. The add button opens GalleryAlbumActivity for the
 * same media type (request 235), and any return from it triggers onRefresh, which clears the
 * adapter and loads again.
 */
package com.veltera.applock.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltera.applock.R;
import com.veltera.applock.adapter.GalleryAlbumActivity;
import com.veltera.applock.adapter.VaultAlbumAdapter;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.lazy.VaultImageLoader;
import com.veltera.applock.loading.LoadMediaAsync;
import com.veltera.applock.model.AlbumItem;
import com.veltera.applock.model.VaultItem;
import com.veltera.applock.vaultmngr.ILoadItemListener;

import java.util.List;

public class VaultAlbumFragment extends Fragment {

	private int type = 0;
	private RecyclerView recyclerView;
	private GridLayoutManager mLayoutManager;
	private VaultImageLoader imageLoader;
	private VaultAlbumAdapter myAdapter;
	private IConstants.V_MEDIA_TYPE fecthInfo = IConstants.V_MEDIA_TYPE.VAULT_MEDIA_IMAGE;

	/**
	 * Puts the type into the arguments, which onCreateView reads. The fragment should be created
	 * here so the "type" argument exists.
	 */
	public static VaultAlbumFragment getInstance(int type) {
		VaultAlbumFragment fragment = new VaultAlbumFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_vault, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.recycler);
		type = getArguments().getInt("type");
		imageLoader = VaultImageLoader.getInstance(getActivity());
		// Only 0 selects images; every other value, including 1, selects videos.
		if (type == 0) {
			fecthInfo = IConstants.V_MEDIA_TYPE.VAULT_MEDIA_IMAGE;
		} else {
			fecthInfo = IConstants.V_MEDIA_TYPE.VAULT_MEDIA_VIDEO;
		}

		myAdapter = new VaultAlbumAdapter(this, imageLoader, type);
		mLayoutManager = new GridLayoutManager(getActivity(), 2);
		// view type 0 takes one column, every other type spans the full row
		mLayoutManager
				.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						switch (myAdapter.getItemViewType(position)) {
						case 0:
							return 1;
						default:
							return 2;
						}
					}
				});
		v.findViewById(R.id.btn_add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivityForResult(
								new Intent(getActivity(),
										GalleryAlbumActivity.class).putExtra(
										"mediaType",
										type), 235);
					}
				});
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(myAdapter);

		// Only the album callback does work. onLoad is left empty.
		LoadMediaAsync.initLoadValultAsync(getActivity(), fecthInfo,
				new ILoadItemListener() {

					@Override
					public void onLoad(List<VaultItem> datas) throws Exception {
					}

					@Override
					public void onLoadAlbum(List<AlbumItem> datas) {
						// An empty or null result adds nothing, yet still clears the loading flag
						// and refreshes, so the adapter leaves its loading state.
						if (datas != null && datas.size() > 0)
							myAdapter.addItems(datas);
						myAdapter.setLoading(false);
						myAdapter.refresh();
						// Rebuilds the options menu, set up via setHasOptionsMenu, once the album
						// data is in.
						ActivityCompat.invalidateOptionsMenu(getActivity());
					}

				});

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes whatever the result code, so cancelling GalleryAlbumActivity also reloads.
		if (requestCode == 235) {
			onRefresh();
			Log.e("refresh", "" + myAdapter.getCount());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onRefresh() {
		// The adapter is emptied before the new load, and the callback below then fills it again.
		myAdapter.clearDatas();
		LoadMediaAsync.initLoadValultAsync(getActivity(), fecthInfo,
				new ILoadItemListener() {

					@Override
					public void onLoad(List<VaultItem> datas) throws Exception {
					}

					@Override
					public void onLoadAlbum(List<AlbumItem> datas) {
						if (datas != null && datas.size() > 0)
							myAdapter.addItems(datas);
						myAdapter.setLoading(false);
						myAdapter.refresh();
						ActivityCompat.invalidateOptionsMenu(getActivity());
					}

				});
	}

}
