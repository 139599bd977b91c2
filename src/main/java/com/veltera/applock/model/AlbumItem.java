package com.veltera.applock.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumItem {
	
	private long id;
	private String name = "";
	private int count =0;	
	private String thumb=null;
	int rotation=0;
	
	private JSONObject object;

	public AlbumItem(){
		
	}
	
	/**
	 * Parses the form written by getJson. The id, rotation and name are required, and a missing
	 * one throws JSONException; a missing thumb (getJson leaves out a null one) reads as null.
	 * The count is never stored.
	 */
	public AlbumItem(String object) throws JSONException{
		this.object = new JSONObject(object);
		id=this.object.getLong("album_id");
		rotation = this.object.getInt("rotation");
		name = this.object.getString("album");
		thumb = this.object.optString("thumb_path", null);
	}
	
	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public String getName(){
		return name;
	}
	public void setDisplayName(String dispalyName){
		name = dispalyName ;		
	}
	
	public String toString(){
		// The count is left out when zero, e.g. "Camera 5" versus "Camera " with a trailing space.
		return name+" "+((count==0)?"":count);
	}
	public void setCount(int c){
		count  =c;
	}
	public int getCount(){
		return count;
	}

	public String getCountText() {
		return " "+((count==0)?"":count);
	}

	public void setRotation(int i) {
		rotation = i;		
	}
	public int getRotation(){
		return rotation;
	}

	public String getJson(){
		// The first call builds and keeps the JSON, so setters called afterwards do not change
		// later output.
		if(object!=null){
			return object.toString();
		}else{
			object = new JSONObject();
			try{
				object.put("album_id", this.id);
				object.put("album",this.name);
				object.put("thumb_path",this.thumb);
				object.put("rotation",this.rotation);
			}catch(Exception e){
			}
			return object.toString();
		}		
	}
}
