/*
 * Holds the tag strings for fragment lookups; F_TAG_THEMES and F_TAG_EXPLORE share the value
 * explore, so they name the same tag.
 */
package com.veltera.applock.common;

public interface IFragmentTags {
	String F_TAG_APPLOCK = "applock";
	String F_TAG_VAULT_IMAGE = "image_vault";
	String F_TAG_VAULT_VIDEO = "video_vault";
	String F_TAG_THEMES = "explore";
	String F_TAG_SETTINGS = "settings";
	String F_TAG_FAKE_COVER = "fake_cover";
	String F_TAG_ABOUT = "about";
	String F_TAG_EXPLORE = "explore";
}
