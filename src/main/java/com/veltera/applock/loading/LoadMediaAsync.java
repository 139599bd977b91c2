/*
 * Loads media albums or album contents in the background, picking the source from the media type's
 * numeric code. Codes 0 and 1 read vault data from DBHelper, while 2 and 3 read gallery photos and
 * videos from GalleryMediaLoader. Without an album id the album list is filled; with one, that
 * album's items are loaded. onPostExecute passes both to ILoadItemListener: the albums, which stay
 * empty in item mode, then the items, which are null in album mode. The initLoadAlbumAsync
 * overloads share one static task and cancel any unfinished one first.
 */
package com.veltera.applock.loading;

import android.content.Context;
import android.os.AsyncTask;

import com.veltera.applock.common.IConstants;
import com.veltera.applock.db.DBHelper;
import com.veltera.applock.model.AlbumItem;
import com.veltera.applock.model.VaultItem;
import com.veltera.applock.vaultmngr.GalleryMediaLoader;
import com.veltera.applock.vaultmngr.ILoadItemListener;

import java.util.ArrayList;
import java.util.List;

public class LoadMediaAsync extends AsyncTask<Long, Integer, List<VaultItem>> {
    /**
     * The single tracked task, cancelled by the album loaders and by destroy.
     */
    private static LoadMediaAsync _LoadApps;
    private final Context context;
    private final ILoadItemListener listener;
    private final List<AlbumItem> _albums = new ArrayList<>();
    private IConstants.V_MEDIA_TYPE type;

    private LoadMediaAsync(Context context, IConstants.V_MEDIA_TYPE type, ILoadItemListener listener) {
        this.context = context;
        this.listener = listener;
        this.type = type;
    }

    public static void initLoadAlbumAsync(Context context, IConstants.V_MEDIA_TYPE type, ILoadItemListener listener) {
        if (_LoadApps != null && _LoadApps.getStatus() != AsyncTask.Status.FINISHED) {
            _LoadApps.cancel(true);
            _LoadApps = null;
        }

        _LoadApps = new LoadMediaAsync(context, type, listener);
        // Executing with no parameter selects album-list mode.
        _LoadApps.execute();
    }

    public static void initLoadValultAsync(Context context, IConstants.V_MEDIA_TYPE type, ILoadItemListener listener) {
        // This task is not stored in the static field, so destroy and later init calls never
        // cancel it.
        LoadMediaAsync task = new LoadMediaAsync(context, type, listener);
        task.execute();
    }

    public static void initLoadAlbumAsync(Context context, IConstants.V_MEDIA_TYPE type, long albumId, ILoadItemListener listener) {
        if (_LoadApps != null && _LoadApps.getStatus() != AsyncTask.Status.FINISHED) {
            _LoadApps.cancel(true);
            _LoadApps = null;
        }
        _LoadApps = new LoadMediaAsync(context, type, listener);
        // The album id becomes params[0], which selects item mode.
        _LoadApps.execute(albumId);
    }

    public static void destroy() {
        try {
            if (_LoadApps != null && _LoadApps.getStatus() != AsyncTask.Status.FINISHED) {
                _LoadApps.cancel(true);
                _LoadApps = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected List<VaultItem> doInBackground(Long... params) {
        // with an album id the items of that album are loaded, otherwise the album list
        List<VaultItem> items = null;
        // A code outside 0 to 3 matches no case, so the listener gets an empty album list and null
        // items.
        switch (type.getType()) {
            case 0:
                DBHelper helperP = new DBHelper(context);
                if (params != null && params.length != 0) {
                    long id = params[0];
                    // The second argument repeats the case code, keeping the vault query on the
                    // same media kind.
                    items = helperP.getVaultImageByAlbumId(id, 0);
                } else {
                    _albums.clear();
                    _albums.addAll(helperP.getVaultAlbum(0));
                }
                break;
            case 1:
                DBHelper helperV = new DBHelper(context);
                if (params != null && params.length != 0) {
                    long id = params[0];
                    items = helperV.getVaultImageByAlbumId(id, 1);
                } else {
                    _albums.clear();
                    _albums.addAll(helperV.getVaultAlbum(1));
                }
                break;
            case 2:
                if (params != null && params.length != 0) {
                    items = GalleryMediaLoader.init(context).getGalleryPhotos(params[0]);
                } else {
                    _albums.clear();
                    _albums.addAll(GalleryMediaLoader.init(context).getPhotoAlbum());
                }
                break;
            case 3:
                if (params != null && params.length != 0) {
                    items = GalleryMediaLoader.init(context).getGalleryVideos(params[0]);
                } else {
                    _albums.clear();
                    _albums.addAll(GalleryMediaLoader.init(context).getVideoAlbum());
                }
                break;
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<VaultItem> result) {
        super.onPostExecute(result);
        // The listener gets albums before items, and exceptions it throws are caught and printed.
        try {
            listener.onLoadAlbum(_albums);
            listener.onLoad(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
