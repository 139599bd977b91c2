/*
 * Shows the media of one gallery album in a two-column grid and lets the user select items and
 * move them into the vault. onCreate reads the album from the "json" extra, loads the header image
 * through its own Picasso instance, and starts an async album load whose callback fills the
 * adapter and refreshes the options menu. Taps on grid cells reach onListItemSelect, which opens
 * or closes an action mode; its hide action calls move, which after confirmation hands the
 * selection to HideMdiaVaultUtils. That utility reports back through onFileMove for each item,
 * onError on failures and onRemoveComplete at the end, and the error flags those callbacks set are
 * read by moveFinished to build the result dialog.
 */
package com.veltera.applock.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veltera.applock.R;
import com.veltera.applock.common.AppConsts;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.db.DBHelper;
import com.veltera.applock.lazy.VaultImageLoader;
import com.veltera.applock.loading.LoadMediaAsync;
import com.veltera.applock.model.AlbumItem;
import com.veltera.applock.model.VaultItem;
import com.veltera.applock.swipeback.app.SwipeBackActivity;
import com.veltera.applock.vaultmngr.HideMdiaVaultUtils;
import com.veltera.applock.vaultmngr.ILoadItemListener;
import com.veltera.applock.vaultmngr.ImgEncrypter;
import com.veltera.applock.vaultmngr.MediaDecoder;
import com.veltera.applock.vaultmngr.StorageUtils;
import com.veltera.applock.widget.ldialog.LProgressDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.json.JSONException;

@SuppressLint("NewApi")
public class GalleryItemActivity extends SwipeBackActivity implements HideMdiaVaultUtils.IFileMoveListener {
	/**
	 * isError is set by a failed database insert, an exception in onFileMove, or onError, and
	 * picks the error title and message in moveFinished; isVideo picks which MediaStore table
	 * onFileMove deletes from.
	 */
	private boolean isError = false,isVideo = false;
	private VaultImageLoader imageLoader;
	private ActionMode mActionMode;
	/**
	 * Stays -1 when the parsed album has no usable id, in which case onCreate finishes without
	 * building the screen.
	 */
	private long albumId = -1;
	/**
	 * Set when onFileMove deletes a MediaStore row (resultCode 1); moveFinished then appends a
	 * KitKat or Lollipop specific note to the success message.
	 */
	private boolean isSdNotDeleted = false;
	private RecyclerView mGridView;
	private IBaseAdapter myAdapter;
	private GridLayoutManager mLayoutManager;
	private Picasso picassoInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_item);
		imageLoader = VaultImageLoader.getInstance(GalleryItemActivity.this);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		mGridView = (RecyclerView) findViewById(R.id.recycler);
		AlbumItem item;
		try {
			// If the JSON cannot be parsed, the activity finishes and returns before any view
			// setup touches item.
			item = new AlbumItem(getIntent().getStringExtra("json"));
			albumId = item.getId();
		} catch (JSONException e) {
			finish();
			return;
		}
		// finish() does not stop onCreate, so the else branch is what keeps the rest of the setup
		// from running without an album.
		if (albumId == -1) {
			finish();
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
			// Returning true consumes every touch on the collapsing toolbar.
			collapsingToolbarLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			collapsingToolbarLayout.setTitle(item.getName());

			ImageView image = (ImageView) findViewById(R.id.image);
			// The transition name comes from the caller so a shared-element transition can match
			// this header image.
			ViewCompat.setTransitionName(image, getIntent().getStringExtra("transition"));
			
			
			// A thumbnail already cached by the shared loader is shown at once; because the
			// Picasso requests below use noPlaceholder, it stays visible until Picasso delivers
			// the decoded image.
			if (getIntent().hasExtra("thumb_path")) {
				final String thumb_path = getIntent().getStringExtra("thumb_path");
				Bitmap btm = VaultImageLoader.getInstance(GalleryItemActivity.this).getCachedBitmap(thumb_path);
				if (btm != null) image.setImageBitmap(btm);
			}
			
			// MediaDecoder is added as a request handler for the "image:" and "video:" requests
			// below. A new Picasso instance is built on every onCreate and shut down in onDestroy.
			picassoInstance = new Picasso.Builder(getApplicationContext()).addRequestHandler(new MediaDecoder(GalleryItemActivity.this)).build();
			
			// 0 means images; any other value is handled as video here, and the same value is
			// passed to the adapter as its type.
			int mediaType = getIntent().getIntExtra("mediaType", 0);
			if (mediaType == 0) {
				fecthInfo = IConstants.V_MEDIA_TYPE.GALLERY_MEDIA_IMAGE;
				picassoInstance.load("image:"+item.getThumb()).noPlaceholder().into(image);
			}else {
				isVideo  = true;
				fecthInfo = IConstants.V_MEDIA_TYPE.GALLERY_MEDIA_VIDEO;
				picassoInstance.load("video:"+item.getThumb()).noPlaceholder().into(image);
			}

			myAdapter = new GalleryItemAdatper(this, imageLoader, mediaType);
			mLayoutManager = new GridLayoutManager(this, 2);
			// Grid cells take one of the two spans, while the loader and empty rows take both, so
			// the single placeholder row fills the full width.
			mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					switch (myAdapter.getViewType(position)) {
						case GalleryItemAdatper.VIEW_TYPE_GRID:
							return 1;
						case GalleryItemAdatper.VIEW_TYPE_LOADER:
						case GalleryItemAdatper.VIEW_TYPE_EMPTY:
						default:
							return 2;
					}
				}
			});
			mGridView.setLayoutManager(mLayoutManager);
			mGridView.setAdapter(myAdapter.getAdapter());
			// The callback always clears the loading flag, so an empty result swaps the loader row
			// for the empty row; invalidating the menu makes onPrepareOptionsMenu re-check whether
			// there are items to edit.
			LoadMediaAsync.initLoadAlbumAsync(this, fecthInfo, albumId, new ILoadItemListener() {
				@Override
				public void onLoad(List<VaultItem> datas) throws Exception {
					if (datas != null && datas.size() > 0) {
						myAdapter.addItems(datas);
					}
					myAdapter.setLoading(false);
					myAdapter.refresh();
					ActivityCompat.invalidateOptionsMenu(GalleryItemActivity.this);
				}

				@Override
				public void onLoadAlbum(List<AlbumItem> datas) {
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_vault, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The edit item is hidden while the adapter is empty, including before the first load
		// completes.
		MenuItem item = menu.findItem(R.id.menu_edit);
		if (item == null) {
			return super.onPrepareOptionsMenu(menu);
		} else {
			item.setVisible(myAdapter != null && myAdapter.getCount() > 0);
		}
		return true;
	}

	// Hides the selected files in the vault after confirmation
	public void move() {
		// The selection is captured before the dialog opens; the hide action then finishes the
		// action mode, which clears the adapter's selection, but this list is already taken.
		final List<VaultItem> selected = myAdapter.getSelected();
		final int size = selected.size();
		if (size > 0) {
			isError = false;
			isSdNotDeleted = false;
			// With more than one item the plural message is filled with the count; a single item
			// gets its own message.
			ImgEncrypter.showAlertDialog(GalleryItemActivity.this, getString(R.string.alert_move_dialog_title), size > 1 ? getString(R.string.alert_move_dialog_message, size) : getString(R.string.alert_move_dialog_message_single), true, new ImgEncrypter.DialogAction() {
				public void onDone() {
					progressDialog = new LProgressDialog(GalleryItemActivity.this);
					progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					progressDialog.setTitle(R.string.alert_moving_vault_dialog_title);
					progressDialog.setMessage(getString(R.string.alert_moving_vault_dialog_message));
					progressDialog.setCancelable(false);
					// The range is 100 per selected item, for example 3 items give a maximum of
					// 300.
					progressDialog.setMax(selected.size() * 100);
					progressDialog.show();
					HideMdiaVaultUtils.getInstance(getApplicationContext()).insertMedias(selected, GalleryItemActivity.this, progressDialog);
				}
			});
		} else {
			AppConsts.showSnackBarMessage(GalleryItemActivity.this, R.string.alert_select_at_least);
		}
	}

	/**
	 * Broadcasts a media-scanner request for the file at path so the system media index checks
	 * that file again.
	 */
	private void scanMedia(String path) {
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		sendBroadcast(scanFileIntent);
	}

	/**
	 * Builds the result dialog from the flags the move callbacks left; closing it sets RESULT_OK
	 * and finishes the activity.
	 */
	public void moveFinished() {
		String msg = getString(R.string.alert_vault_success_dialog_message);
		if (isError) {
			msg = getString(R.string.alert_error_dialog_message);
			// A message that onError stored with the "Error:" prefix replaces the generic error
			// text.
			if (mErrorMessage != null) msg = mErrorMessage;
		} else if (isSdNotDeleted == true) {
			if (StorageUtils.SystemUtil.isKitkat()) {
				msg = msg + "\n" + getString(R.string.alert_vault_success_kk_dialog_message) + getString(R.string.alert_delete_kitkat_error2);
			} else if (StorageUtils.SystemUtil.isAndroid5()) {
				msg = msg + "\n" + getString(R.string.alert_vault_success_ll_dialog_message) + getString(R.string.alert_delete_lollipop_error);
			}
		}
		String title = isError ? getString(R.string.alert_error_dialog_title) : getString(R.string.alert_congo_dialog_title);
		// Checked last, so a no-space error replaces whatever message was chosen above, even a
		// stored error message.
		if (isNoSpaceError)
			msg = getString(R.string.alert_unhide_error_message_nospace);
		ImgEncrypter.showAlertDialog(GalleryItemActivity.this, title, msg, false, new ImgEncrypter.DialogAction() {
			public void onDone() {
				setResult(RESULT_OK);
				GalleryItemActivity.this.finish();
			}
		});
	}

	private LProgressDialog progressDialog;

	@Override
	public void onFileMove(VaultItem item, int index, int resultCode) {
		VaultItem delVaultItem = null;
		try {
			DBHelper db = new DBHelper(this);
			if (db.insertMedia(item)) {
				delVaultItem = myAdapter.remove(item.getMediaId());
			} else {
				isError = true;
			}
			db.close();
			// With resultCode 1 the item's MediaStore row is deleted by _id; otherwise its real
			// path is rescanned. If the insert failed or no grid item matched, delVaultItem is
			// null and neither happens.
			if (resultCode == 1 && delVaultItem != null) {
				if(!isVideo){
					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + delVaultItem.getMediaId(), null);
				}else {
					getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id=" + delVaultItem.getMediaId(), null);
				}
				isSdNotDeleted = true;
			} else {
				if (delVaultItem != null) {
					scanMedia(delVaultItem.getRealPath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
		}

	}

	@Override
	public void onRemoveComplete(boolean isDeleteOnly) {
		// Dismisses the progress dialog, flags the "key_data_changed" preference with a
		// synchronous commit, then shows the result dialog; if any of that throws, the activity
		// returns RESULT_OK and closes without a dialog.
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
			SharedPreferences prefer = getSharedPreferences("prefDataChanged", MODE_PRIVATE);
			prefer.edit().putBoolean("key_data_changed", true).commit();
			moveFinished();
		} catch (Exception e) {
			setResult(RESULT_OK);
			finish();
		}
	}

	boolean isNoSpaceError = false;
	private String mErrorMessage = null;

	@Override
	public void onError(String error, VaultItem item) {
		Log.e(error, item.getRealPath() + "");
		isError = true;
		if (error.equals("NOSIZE")) {
			isNoSpaceError = true;
		} else if (error.startsWith("Error:")) {
			mErrorMessage = error;
		}
	}

	
	/**
	 * The default is replaced in onCreate by the gallery image or video type, chosen from
	 * mediaType, before it is passed to the album loader.
	 */
	private IConstants.V_MEDIA_TYPE fecthInfo = IConstants.V_MEDIA_TYPE.VAULT_MEDIA_IMAGE;

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.menu_edit) {
			// Starts the selection action mode only if none is already active.
			if (mActionMode == null && myAdapter != null) {
				mActionMode = startSupportActionMode(new ActionModeCallback());
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_add_to_vault, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
			switch (item.getItemId()) {
				// move reads the selection before mode.finish() triggers onDestroyActionMode,
				// which clears it.
				case R.id.menu_hide:
					move();
					mode.finish();
					return true;
				case R.id.menu_selectAll:
					// A checked select-all item means the next tap selects everything; the state
					// is then flipped and the icon follows it.
					if (item.isChecked()) {
						myAdapter.selectAll();
					} else {
						myAdapter.removeSelection();
					}
					if (mActionMode != null) {
						mActionMode.setTitle(getResources().getString(R.string.menu_selected_d, myAdapter.getSelectedCount()));
					}
					item.setChecked(!item.isChecked());
					if (item.isChecked()) {
						item.setIcon(R.drawable.ic_menu_select_all);
					} else {
						item.setIcon(R.drawable.ic_menu_select_none);
					}
					return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the action mode clears the selection, and nulling mActionMode lets the next
			// selection start a new mode.
			myAdapter.removeSelection();
			mActionMode = null;
		}
	}

	@Override
	public void onDestroy() {
		// Stops the album loader and dismisses a showing progress dialog before the activity goes;
		// picassoInstance is null if onCreate finished early, so it is shut down only when it was
		// built.
		LoadMediaAsync.destroy();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		HideMdiaVaultUtils.onDestroy();
		if (picassoInstance != null)
			picassoInstance.shutdown();
		super.onDestroy();
	}

	/**
	 * Selecting the first item starts the action mode and deselecting the last one finishes it,
	 * which also clears the selection. The select-all item is then checked whenever not everything
	 * is selected, so with 3 of 5 selected it is checked and shows the select-all icon.
	 */
	public void onListItemSelect(int position) {
		myAdapter.toggleSelection(position);
		final boolean hasCheckedItems = myAdapter.getSelectedCount() > 0;
		if (hasCheckedItems && mActionMode == null) mActionMode = startSupportActionMode(new ActionModeCallback());
		else if (!hasCheckedItems && mActionMode != null) mActionMode.finish();
		if (mActionMode != null) {
			mActionMode.setTitle(getResources().getString(R.string.menu_selected_d, myAdapter.getSelectedCount()));
			MenuItem item = mActionMode.getMenu().findItem(R.id.menu_selectAll);
			if (item != null) {
				item.setChecked(!myAdapter.isAllSelected());
				if (item.isChecked()) {
					item.setIcon(R.drawable.ic_menu_select_all);
				} else {
					item.setIcon(R.drawable.ic_menu_select_none);
				}
			}
		}
	}

}
