/*
 * Shows one vault album's images or videos in a grid under a collapsing app bar, and lets the user
 * open, unhide or delete them. onCreate reads the album from the intent's JSON and loads its items
 * with LoadMediaAsync, attaching the adapter only once they arrive. Multi-selection runs through a
 * support ActionMode. move and delete confirm the selection and then hand it to UnhideMediaUtils,
 * which reports back through onFileMove, onError and onRemoveComplete. Playing a video first
 * decrypts it in LoadVideo to a single temporary file; tempFilePath records that file so
 * deleteVide can remove it afterwards.
 */
package com.veltera.applock.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veltera.applock.PhotoViewActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.AppConsts;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.db.DBHelper;
import com.veltera.applock.lazy.VaultImageLoader;
import com.veltera.applock.loading.LoadMediaAsync;
import com.veltera.applock.model.AlbumItem;
import com.veltera.applock.model.VaultItem;
import com.veltera.applock.swipeback.app.SwipeBackActivity;
import com.veltera.applock.vault.VideoPlayerActivity;
import com.veltera.applock.vaultmngr.HideMdiaVaultUtils;
import com.veltera.applock.vaultmngr.ILoadItemListener;
import com.veltera.applock.vaultmngr.ImageDecoder;
import com.veltera.applock.vaultmngr.ImgEncrypter;
import com.veltera.applock.vaultmngr.StorageUtils;
import com.veltera.applock.vaultmngr.UnhideMediaUtils;
import com.veltera.applock.widget.ldialog.LProgressDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@SuppressLint("NewApi")
public class VaultItemActivity extends SwipeBackActivity  implements  HideMdiaVaultUtils.IFileMoveListener{
    private AppBarLayout appBarLayout;
    private RecyclerView recyclerView;
    private VaultImageLoader imageLoader;
    /**
     * Media kind taken from the "mediaType" extra. 0 loads images with rotation, and 1 shows the
     * video popup on tap instead of the photo viewer.
     */
    private int type=0;
    private long albumId;
    private ActionMode mActionMode;
    /**
     * Besides showing progress, a non-null value marks an unhide or delete as running, and move
     * and delete return early while it is set. onRemoveComplete sets it back to null.
     */
    private LProgressDialog progressDialog;
    private IConstants.V_MEDIA_TYPE fecthInfo= IConstants.V_MEDIA_TYPE.VAULT_MEDIA_IMAGE;
    /**
     * Result text for the final dialog. It is cleared before each operation, so moveFinished falls
     * back to a success message unless something set it meanwhile.
     */
    private String message;
    private GridLayoutManager mLayoutManager;
    private  IBaseAdapter myAdapter;
    /**
     * True while the app bar is collapsed past half its height. onPrepareOptionsMenu hides the
     * edit item otherwise, because the floating button covers editing then.
     */
    private boolean  showMenu=true;
    /**
     * Set by onError on "NOSIZE". It makes moveFinished show the out-of-space error in place of
     * the success text.
     */
    boolean isNoSpaceError = false;
    private LoadVideo loadVideoTask;
    private Picasso picassoInstance;
    /**
     * Path of the decrypted video copy while it may still be in use. It is null when there is
     * nothing to delete.
     */
    private String tempFilePath = null;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault_item);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CollapsingToolbarLayout collapsingToolbarLayout=(CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        // Returning true consumes every touch on the collapsing toolbar, so the header image does
        // not react to or pass on gestures.
        collapsingToolbarLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        appBarLayout=(AppBarLayout)findViewById(R.id.appBarLayout);

        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab_edit);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onEdit();

            }
        });
        // Only toggles showMenu when the collapsed state crosses the midpoint, which limits menu
        // invalidations to real changes.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // Example: height 400 and verticalOffset -250 give 200 < 250, so the bar counts as
                // collapsed and the edit item may show.
                if(  appBarLayout.getHeight()/2< -verticalOffset){
                    if(!showMenu){
                        showMenu=true;
                        ActivityCompat.invalidateOptionsMenu(VaultItemActivity.this);

                    }
                }else {
                    if(showMenu){
                        showMenu=false;
                        ActivityCompat.invalidateOptionsMenu(VaultItemActivity.this);
                    }
                }
            }
        });
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        imageLoader= VaultImageLoader.getInstance(this);
        type=getIntent().getIntExtra("mediaType",0);
        final AlbumItem item;
        // A malformed album JSON ends the screen before any view is filled.
        try {
            item=new AlbumItem(getIntent().getStringExtra("json"));
            albumId=item.getId();
        } catch (JSONException e) {
            finish();
            return;
        }
        // An id of -1 is treated as no album, so the activity closes.
        if(albumId==-1){
            finish();
            return;
        }else {
            collapsingToolbarLayout.setTitle(item.getName());
        }
        ImageView image=(ImageView)findViewById(R.id.image);
        ViewCompat.setTransitionName(image, getIntent().getStringExtra("transition"));
        if(getIntent().hasExtra("thumb_path")){
            String thumb_path=getIntent().getStringExtra("thumb_path");
            Bitmap btm=VaultImageLoader.getInstance(this).getCachedBitmap(thumb_path);
            if(btm!=null){
                image.setImageBitmap(btm);
            }
        }
        // A private Picasso with ImageDecoder added as a request handler, used for the "ecrypted:"
        // URIs below. onDestroy shuts it down.
        picassoInstance = new Picasso.Builder(getApplicationContext())
                .addRequestHandler(new ImageDecoder(this))
                .build();
        // Images append the album's rotation to the thumb URI after a second colon; videos pass
        // the thumb alone.
        if(type==0){
            picassoInstance.load("ecrypted:" +item.getThumb()+":"+item.getRotation()).
                    noPlaceholder().into(image);
            fecthInfo= IConstants.V_MEDIA_TYPE.VAULT_MEDIA_IMAGE;
        }else {
            picassoInstance.load("ecrypted:" +item.getThumb()).noPlaceholder().into(image);
            fecthInfo= IConstants.V_MEDIA_TYPE.VAULT_MEDIA_VIDEO;
        }
        myAdapter=new VaultItemAdatper(this,imageLoader,type);
        mLayoutManager = new GridLayoutManager(this,2);
        // Grid cells take one of the two columns. Any other view type from the adapter spans both
        // columns, for example full-width rows.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return myAdapter.getViewType(position) == IBaseAdapter.VIEW_TYPE_GRID
                        ? 1 : 2;
            }
        });

        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter is marked loading and the RecyclerView gets no adapter until onLoad delivers
        // the items. The options menu is then rebuilt so the edit item can appear.
        myAdapter.setLoading(true);
        LoadMediaAsync.initLoadAlbumAsync(this, fecthInfo, albumId, new ILoadItemListener() {
            @Override
            public void onLoad(List<VaultItem> datas) throws Exception {
                myAdapter.addItems(datas);
                myAdapter.setLoading(false);
                recyclerView.setAdapter(myAdapter.getAdapter());
                ActivityCompat.invalidateOptionsMenu(VaultItemActivity.this);
            }

            @Override
            public void onLoadAlbum(List<AlbumItem> datas) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2010 is the request code used for the external player chooser. Whatever the result,
        // returning from it removes the decrypted temp video.
        if(requestCode == 2010){
            deleteVide();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vault, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow behaves like the back key; the edit item and the floating button both
        // lead to onEdit.
        if(item.getItemId()==android.R.id.home){
            onBackPressed();
        }else if(item.getItemId()==R.id.menu_edit) {

            onEdit();
        }else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    /**
     * Collapses the app bar and starts selection mode, unless selection mode is already running or
     * there is no adapter.
     */
    private void onEdit(){
        if(appBarLayout!=null)
            appBarLayout.setExpanded(false);
        if (mActionMode == null &&myAdapter!=null) {
            mActionMode =startSupportActionMode(new ActionModeCallback());
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edit item is visible only when the adapter holds at least one item and showMenu is
        // true.
        boolean result=true;
        super.onPrepareOptionsMenu(menu);
        MenuItem edit=menu.findItem(R.id.menu_edit);
        if(edit==null){
            result= super.onPrepareOptionsMenu(menu);;
        }else {
            edit.setVisible((myAdapter!=null&&myAdapter.getCount()>0) &&showMenu);
        }
        return result;
    }

    /**
     * Drives the selection toolbar for select all, unhide and delete. The selection is cleared
     * whenever the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_unhide_vault, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework nothing in the action menu was changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_selectAll:
                {
                    // The checked flag means "next press selects all". When checked, everything is
                    // selected and the icon switches to select-none; the flag is then flipped for
                    // the next press.
                    if(item.isChecked()){
                        myAdapter.selectAll();
                        item.setIcon(R.drawable.ic_menu_select_none);
                    }else{
                        item.setIcon(R.drawable.ic_menu_select_all);
                        myAdapter.removeSelection();
                    }
                    if(mActionMode!=null){
                        mActionMode.setTitle(myAdapter.getSelectedCount() + " selected");
                    }
                    item.setChecked(!item.isChecked());
                }
                    break;
                // The mode finishes right after move or delete is called, which clears the adapter
                // selection through onDestroyActionMode. move and delete have already taken their
                // own list of selected items by then.
                case R.id.menu_unhide:
                    move();
                    mode.finish();
                    break;
                case R.id.menu_delete:
                    delete();
                    mode.finish();
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            myAdapter.removeSelection();
            mActionMode = null;
        }
    }
    @Override
    protected void onDestroy() {

        // Loading, video decryption and the temp file are cleaned up before Picasso is shut down
        // and the activity is destroyed.
        LoadMediaAsync.destroy();
        if (loadVideoTask != null) {
            if (loadVideoTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadVideoTask.cancel(true);
            }
        }
        deleteVide();
        if(progressDialog!=null&&progressDialog.isShowing())
            progressDialog.dismiss();
        UnhideMediaUtils.onDestroy();
        if (picassoInstance != null)
            picassoInstance.shutdown();
        super.onDestroy();
    }
    /**
     * Outside selection mode, image albums open PhotoViewActivity with every item's JSON and the
     * tapped index. Video albums show a play popup anchored on the cell's adapter_type view.
     * Inside selection mode, a tap only toggles selection.
     */
    public void onItemClick(int position,View view){
        if(mActionMode==null){
            if(type!=1){

                ArrayList<String> items=new ArrayList<>();
                for(VaultItem item:myAdapter.getAllData()){
                    items.add(item.getJson());
                }
                Intent in=new Intent(this,PhotoViewActivity.class);
                in.putStringArrayListExtra("images",items);
                in.putExtra("index", position);
                startActivity(in);
                return;
            }
            VaultItem item=myAdapter.getItem(position);
            if(view!=null){
                View v=view.findViewById(R.id.adapter_type);
                if(v!=null)
                    showVideoOptionPopup(v,item);
            }
        }else {
            onListItemSelect(position);
        }
    }
    /**
     * Toggles one item, then starts the action mode on the first selection or finishes it when
     * none remain. Finishing leads to onDestroyActionMode, which nulls mActionMode, so the title
     * is refreshed only while the mode is still active.
     */
    public void onListItemSelect(int position) {
        myAdapter.toggleSelection(position);
        boolean hasCheckedItems = myAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            mActionMode =startSupportActionMode(new ActionModeCallback());
        }else if (!hasCheckedItems && mActionMode != null){
            mActionMode.finish();
        }

        if (mActionMode != null){
            mActionMode.setTitle(myAdapter.getSelectedCount() + " selected");
            MenuItem item= mActionMode.getMenu().findItem(R.id.menu_selectAll);
            if(item!=null){
                // Keeps the select-all flag in line with the rule used in onActionItemClicked:
                // when every item is selected, the flag is false and the icon offers "select
                // none".
                item.setChecked(!myAdapter.isAllSelected());
                if(!item.isChecked()){

                    item.setIcon(R.drawable.ic_menu_select_none);

                }else {

                    item.setIcon(R.drawable.ic_menu_select_all);
                }

            }
        }

    }
    /**
     * Asks for confirmation with a singular or counted message, then starts an unhide of the
     * selected items. An empty selection only shows a snackbar.
     */
    public void move() {
        if(progressDialog!=null)
            return;
        final List<VaultItem> selected = myAdapter.getSelected();
        int size = selected.size();
        if (size > 0) {
            ImgEncrypter.showAlertDialog(
                    this,
                    getString(R.string.alert_unhide_dialog_title),
                    size > 1 ? getString(R.string.alert_unhide_dialog_message,size)
                            : getString(R.string.alert_unhide_dialog_message_single),
                    true,
                    new ImgEncrypter.DialogAction(){
                        @Override
                        public void onDone() {
                            message=null;
                            progressDialog=new LProgressDialog(VaultItemActivity.this);
                            // Keeps the screen on so the device does not sleep while files are
                            // decrypted back out of the vault.
                            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            progressDialog.setTitle(R.string.alert_unhide_vault_dialog_title);
                            progressDialog.setMessage(getString(R.string.alert_unhide_vault_dialog_message));
                            progressDialog.setCancelable(false);
                            // The maximum is scaled by the selection size; for example, 3 items
                            // give a maximum of 300.
                            progressDialog.setMax(100*selected.size());
                            progressDialog.show();
                            // The false flag marks this as an unhide rather than a delete; the
                            // same flag returns in onRemoveComplete as isDeleteOnly.
                            UnhideMediaUtils.getInstance(VaultItemActivity.this).removeMedia(
                                    selected,VaultItemActivity.this,false,progressDialog);
                        }
                    });

        } else {
            AppConsts.showSnackBarMessage(this,R.string.alert_select_at_least);
        }
    }

    /**
     * Same flow as move, but passes true so the items are removed outright. Unlike move, an empty
     * selection does nothing.
     */
    public void delete() {
        if(progressDialog!=null)
            return;
        final List<VaultItem> selected = myAdapter.getSelected();
        int size = selected.size();
        if (size > 0) {
            ImgEncrypter.showAlertDialog(
                    VaultItemActivity.this,
                    getString(R.string.alert_delete_dialog_title),
                    size>1?getString(R.string.alert_delete_dialog_message,size)
                            :getString(R.string.alert_delete_dialog_message_single),
                    true,
                    new ImgEncrypter.DialogAction(){
                        @Override
                        public void onDone() {
                            message=null;
                            progressDialog=new LProgressDialog(VaultItemActivity.this);
                            progressDialog.setTitle(R.string.alert_deleting_vault_dialog_title);
                            progressDialog.setMessage(getString(R.string.alert_deleting_vault_dialog_message));
                            progressDialog.setCancelable(false);
                            progressDialog.setMax(100*selected.size());
                            progressDialog.show();
                            UnhideMediaUtils.getInstance(VaultItemActivity.this)
                                    .removeMedia(selected,VaultItemActivity.this,true,progressDialog);

                        }
                    }
            );

        }
    }
    /**
     * Asks the media scanner to rescan the file's real path, so other apps' galleries pick up the
     * file that was added or removed there.
     */
    private void scanMedia(String path) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scanFileIntent);
    }
    /**
     * Picks the final dialog text. A no-space error wins; otherwise a null message becomes the
     * delete or unhide success text under the congratulations title, and a message set elsewhere
     * keeps the unhide title.
     */
    public void moveFinished(boolean isDeleteOnly) {
        String title = getString(
                R.string.alert_unhide_dialog_title);
        if (isNoSpaceError) {
            title=getString(R.string.alert_error_dialog_title);
            message=getString(R.string.alert_unhide_error_message_nospace);
        } else {
            if(message==null){
                title =getString(R.string.alert_congo_dialog_title) ;
                if(isDeleteOnly)
                    message = getString(R.string.alert_delete_success_dialog_message);
                else
                    message = getString(R.string.alert_unhide_success_dialog_message);
            }
        }
        ImgEncrypter.showAlertDialog(this, title,
                message, false, new ImgEncrypter.DialogAction() {
                    @Override
                    public void onDone() {
                        ActivityCompat.invalidateOptionsMenu(VaultItemActivity.this);
                    }
                });
    }
    @Override
    public void onFileMove(VaultItem item, int index, int messageCode) {
        try {
            DBHelper db=new DBHelper(this);

            if (messageCode != UnhideMediaUtils.LEFT_NOT_DECRYPTED && messageCode != UnhideMediaUtils.LEFT_TARGET_EXISTS) {
                if(db.deleteMedia(item.getId())){
                    myAdapter.remove(item.getId());
                }
            }
            db.close();
            scanMedia(item.getRealPath());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(String msg, VaultItem item) {
        if(msg.equals("NOTFOUND")){
            if (item!=null&&item.getRealPath() != null) {
                File f = new File(item.getRealPath());
                if (!f.exists()) {
                    DBHelper db=new DBHelper(this);
                    if(db.deleteMedia(item.getId())){
                        myAdapter.remove(item.getId());
                    }
                    db.close();
                    scanMedia(item.getRealPath());
                }
            }
        }else if(msg.equals("NOSIZE")){
            isNoSpaceError=true;
        }
    }
    @Override
    public void onRemoveComplete(boolean isDeleteOnly) {
        try {
            if (progressDialog!=null) {
                progressDialog.dismiss();
            }
            progressDialog=null;
            getSharedPreferences("prefDataChanged", Context.MODE_PRIVATE)
                    .edit().putBoolean("key_data_changed", true).commit();
            moveFinished(isDeleteOnly);
        } catch (Exception ex) {}
    }
    public void showVideoOptionPopup(View v, final VaultItem vault) {
        PopupMenu popupMenu = new PopupMenu(VaultItemActivity.this, v);
        popupMenu.inflate(R.menu.popup_video_option);
        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Both choices decrypt the file first; they differ only in which player
                        // receives the result.
                        if (item.getItemId() == R.id.menu_default) {

                            // The encrypted file at destPath/fileName is decrypted to a temporary
                            // file before either player sees it.
                            loadVideo(vault.getDestPath()+"/"+vault.getFileName(), false);
                        } else if (item.getItemId() == R.id.menu_external) {

                            loadVideo(vault.getDestPath()+"/"+vault.getFileName(), true);

                        }
                        // Returning false leaves the click unconsumed by this listener.
                        return false;
                    }
                });
        popupMenu.show();
    }

    /**
     * Sizes of zero or more are formatted by Formatter.formatFileSize with this activity as
     * context. A negative size yields "0bytes".
     */
    private String readableFileSize(long size) {
        if (VaultItemActivity.this != null && size >= 0)
            return Formatter.formatFileSize(
                    VaultItemActivity.this, size);
        else if (size <= 0)
            return "0bytes";
        else {
            final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(size
                    / Math.pow(1024, digitGroups))
                    + " " + units[digitGroups];
        }
    }
    /**
     * Cancels any unfinished earlier decryption so that only one task writes the shared temp file.
     * The new task shows its dialog in the constructor, on the calling thread.
     */
    protected void loadVideo(String filePath, boolean external) {
        if (loadVideoTask != null) {
            if (loadVideoTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadVideoTask.cancel(true);
            }
        }
        loadVideoTask = new LoadVideo(external);
        loadVideoTask.execute(filePath);
    }
    private void startExternalPlayer(final String path) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // A content URI from the app's FileProvider, which the chosen player may read.
            intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".files", new File(path)), "video/*");
            // Without this flag the chosen player could not open the content URI. The result
            // returns to onActivityResult with code 2010, which deletes the temp copy.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent, "Open With"),2010);
        } catch (Exception e) {
            // If no chooser or URI can be made, the decrypted copy is removed at once.
            deleteVide();
        }
    }
    /**
     * Starts the in-app player with the temp path. The copy stays until the next deleteVide call,
     * which comes from a failed start, a later chooser result or onDestroy.
     */
    private void initializeVideo(String path) {
        try {
            Intent in=new Intent(VaultItemActivity.this,VideoPlayerActivity.class);
            in.putExtra("path",path);
            startActivity(in);
        } catch (Exception e) {
            deleteVide();
        }
    }
    /**
     * Decrypts one vault video to a fixed temp file in the background, showing byte progress, then
     * hands the path to the chosen player. The result is null on any failure.
     */
    protected class LoadVideo extends AsyncTask<String, Long, String> {
        private ProgressDialog mProgressDialog;
        private boolean external = false;
        protected LoadVideo(boolean external) {
            this.external = external;
            mProgressDialog = new ProgressDialog(VaultItemActivity.this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @SuppressLint("NewApi")
        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Only (current, total) pairs are shown. Example: 5,242,880 of 20,971,520 bytes gives
            // 100*5242880/20971520 = 25 percent, with both sizes formatted by readableFileSize.
            if (values.length == 2) {
                long current = values[0];
                long total = values[1];
                int percent = (int) (100L * current / total);
                if (mProgressDialog != null) {
                    mProgressDialog.setProgress(percent);
                    if (IConstants.API >= Build.VERSION_CODES.HONEYCOMB) {
                        mProgressDialog.setProgressNumberFormat(readableFileSize(current)
                                        + " /" + readableFileSize(total)
                        );
                        mProgressDialog.setProgressPercentFormat(NumberFormat
                                .getPercentInstance());
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String outPath = null;
            // Each decryption reuses the same .temp/temp file under the vault base path, so a
            // leftover from an earlier run is deleted first.
            File dir = new File(IConstants._I_BASE_PATH + "/" + ".temp");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, "temp") ;
            if (file.exists()) {
                file.delete();
            }

            File input = new File(params[0]);

            // A missing input file skips decryption and returns null, so onPostExecute opens
            // nothing.
            if (input.exists()) {
               int  result =  StorageUtils.getInstance(VaultItemActivity.this).copyDecryptFile(
                       input, file, file, new StorageUtils.OnCopyProgress() {
                        @Override
                        public void progressCopy(long current, long total) {
                            publishProgress(current, total);
                        }
                    });
                // Only the two success codes publish the path; any other result leaves outPath
                // null.
                if(result==StorageUtils.COPY_OK||result ==StorageUtils.COPY_OK_SAF){
                    outPath=file.getAbsolutePath();
                 }
            }
            return outPath;
        }


        @Override
        protected void onCancelled(String result) {
            // Cancellation skips onPostExecute, so the dialog has to be dismissed here as well,
            // and a decrypted copy written before the cancel is deleted.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (result != null) {
                new File(result).delete();
            }
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if(result!=null){

                // Stored before launch so that deleteVide can find the copy after the chooser
                // returns, on a failed launch, or in onDestroy.
                tempFilePath = result;
                if(external){
                    startExternalPlayer(tempFilePath);
                }else{
                    initializeVideo(result);
                }
            }
        }
    }
    /**
     * Removes the decrypted temp video if one is recorded, then nulls the path so repeated calls
     * do nothing. Errors are logged, not thrown.
     */
    private void deleteVide() {
        try {
            if(tempFilePath!=null){
                File f = new File(tempFilePath);
                if(f.exists()) {
                    f.delete();
                }
                tempFilePath=null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
