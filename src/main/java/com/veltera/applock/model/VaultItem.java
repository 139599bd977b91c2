/*
 * Models one hidden media file in the vault: where it came from, where it was moved, its album,
 * type, thumbnail and rotation. It converts to and from a JSON string, and to ContentValues keyed
 * by column name for a database row. Setting the MIME type also sets the media type, and setting
 * the source path also sets the title and the removable-storage flag. Those setters should
 * therefore run before the item is serialised.
 */
package com.veltera.applock.model;

import android.content.ContentValues;

import com.veltera.applock.common.IConstants;
import com.veltera.applock.common.ImageUtils;
import com.veltera.applock.db.IDBConst;
import com.veltera.applock.vaultmngr.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for a vault entry.
 */
public class VaultItem implements IDBConst, Comparable<VaultItem> {
	/**
	 * The no-argument constructor sets this to -1; otherwise the caller gives it or it is read
	 * from JSON.
	 */
	private final long id;
	private long mediaId=0;
	private long albumId;
	private String albumName;
	private String fileExt;
	private String destPath="";
	private String fileName;
	private String title;
	private String mimeType="video";
	private IConstants.MediaType mediaType;
	private String realPath;
	private String thumbPath="";
	private long time=System.currentTimeMillis();
	private boolean isSdCard;
	private int rotation=0;
	private String size="";

	private JSONObject object;

	public VaultItem() {
		id = -1;
	}
	

	/**
	 * Every key is required, and a missing one throws JSONException. The "file_name" value is
	 * stored as the title, not the file name. A type of 0 reads as IMAGE, and any other number
	 * reads as VIDEO. The parsed object is kept, so getJson later returns it unchanged.
	 */
	public VaultItem(String object) throws JSONException{
		this.object = new JSONObject(object);
		id=this.object.getLong("_id");
		mediaId=this.object.getLong("mediaId");
		albumId=this.object.getLong("album_id");
		albumName = this.object.getString("album");
		fileExt = this.object.getString("file_ext");
		destPath = this.object.getString("dest_path");
		title = this.object.getString("file_name");
		mimeType = this.object.getString("file_type");
		mediaType = (this.object.getInt("type")==0?IConstants.MediaType.IMAGE:IConstants.MediaType.VIDEO);
		realPath = this.object.getString("from_path");
		thumbPath = this.object.getString("thumb_path");
		rotation = this.object.getInt("rotation");
	}
	
	public VaultItem(long id) {
		this.id = id;
	}



	public long getId() {
		return id;
	}


	

	/**
	 * @return the albumName
	 */
	public String getAlbumName() {
		return albumName;
	}
	
	/**
	 * @param albmName
	 */
	public void setAlbumName(String albmName){
		this.albumName = albmName;
	}

	
	/**
	 * @return the destPath
	 */
	public String getDestPath() {
		return destPath;
	}

	/**
	 * @param destPath
	 */
	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	/**
	 * @return the realPath
	 */
	public String getRealPath() {
		return realPath;
	}

	/**
	 * @param realPath
	 * @throws FileNotFoundException 
	 */
	public void setRealPath(String realPath) throws FileNotFoundException {
		// The title becomes the last path segment, so "/sdcard/DCIM/a.jpg" gives "a.jpg".
		this.realPath = realPath;
		File f = new File(realPath);
			this.title = f.getName();
			isSdCard = StorageUtils.isExternalStorageRemovable(f);
	}


	/**
	 * @return the thumbPath
	 */
	public String getThumbPath() {
		return thumbPath;
	}


	/**
	 * @param thumb the thumbPath to set
	 */
	public void setThumbPath(String thumb) {
		this.thumbPath = thumb;
	}



	/**
	 * @return the fileName
	 */
	public String getFileName() {
		// When no name has been set, each call makes a new one from the current time, so two calls
		// can return different names.
		return (fileName!=null)?fileName:"Vid"+System.currentTimeMillis();
	}
	
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}


	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * @return the fileExt
	 */
	public String getFileExt() {
		return fileExt;
	}


	/**
	 * @param fileExt the fileExt to set
	 */
	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}
	
	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}


	/**
	 * @param time the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}
	
	public int getRotation(){
		return rotation;
	}
	
	
	
	public void setRotation(int rotation){
		this.rotation = rotation;
	}
	
	/**
	 * The JSON is built once and cached in object, so setter calls made after the first call don't
	 * change the returned string. A failing put is swallowed, which leaves only the keys added
	 * before it; a null media type fails at "type".
	 */
	public String getJson(){
		if(object!=null){
			return object.toString();
		}else{
			object = new JSONObject();
			try{
				object.put("_id",this.id);
				object.put("mediaId",this.getMediaId());
				object.put("album_id",this.getAlbumId());
				object.put("album",this.getAlbumName());
				object.put("dest_path",this.getDestPath());
				object.put("file_ext",this.getFileExt());
				object.put("file_name",this.getFileName());
				object.put("file_type",this.getMimeType());
				object.put("type",this.getMediaType().getType());
				object.put("from_path",this.getRealPath());
				object.put("thumb_path",this.getThumbPath());
				object.put("rotation",this.getRotation());
			}catch(Exception e){
			}
			return object.toString();
		}		
	}
	
	/**
	 * Unlike getJson, this writes no id. It throws unless the real path and media type are set.
	 * The parent directory of the source path is stored as a column of its own.
	 */
	public ContentValues getContentValues() {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        
        values.put("mediaId", getMediaId());
        values.put("album_id", getAlbumId());
        values.put("album", getAlbumName());
        values.put("dest_path", getDestPath());
        values.put("file_ext", getFileExt());
        values.put("file_name", getFileName());
        values.put("file_type", getMimeType());
        values.put("type", getMediaType().getType());
        values.put("from_path", getRealPath());
        File f = new File(getRealPath());
        values.put("from_parent_path",f.getParent());
        values.put("thumb_path", getThumbPath());
        values.put("rotation",getARotation());
        return values;
    }


	/**
	 * A rotation of 0 counts as unknown. It is read from the source file through ImageUtils and
	 * kept in the field, so later calls and getRotation see the stored value. A file whose
	 * rotation really is 0 is read again on each call.
	 */
	private int getARotation() {
		if(rotation==0){			
			rotation = ImageUtils.getinstance().getRotation(new File(realPath));
		}
		return rotation;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
		// Any MIME type containing "video", such as "video/mp4", makes the item VIDEO; anything
		// else, such as "image/png", makes it IMAGE. A null argument throws NullPointerException.
		if(mimeType.contains("video")){
			setMediaType(IConstants.MediaType.VIDEO);			
		}else{
			setMediaType(IConstants.MediaType.IMAGE);
		}
	}

	public String getSize() {
		return size==null?"":size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public IConstants.MediaType getMediaType() {
		return mediaType;
	}

	public void setMediaType(IConstants.MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public String toString(){
		return ""+albumId ;
	}
	
	public boolean isSdCard() {
		return isSdCard;
	}

	public void setSdCard(boolean isSdCard) {
		this.isSdCard = isSdCard;
	}

	@Override
	public int compareTo(VaultItem another) {
		// Orders by album name case-insensitively in the device's default locale; a null album
		// name on either side throws.
		return this.albumName.toLowerCase(Locale.getDefault()).compareTo(another.albumName.toLowerCase(Locale.getDefault()));
	}


	@Override
	public int hashCode(){
		
		return super.hashCode();
	}
}
