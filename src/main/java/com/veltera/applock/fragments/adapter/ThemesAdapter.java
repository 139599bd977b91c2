/*
 * Lists lock-screen themes, each with a thumbnail and a selector button. The selector shows only
 * for the theme whose package matches "pluginPackage" in default preferences, which defaults to
 * the app's own package. Type 1 loads thumbnails through ThemeImageLoader; any other type fetches
 * each theme's thumbnail URL with Picasso. Row clicks go to ThemeListFragment.selectItem, so the
 * fragment passed in must be a ThemeListFragment, and a preference listener keeps the tick in step
 * with the stored package.
 */
package com.veltera.applock.fragments.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.veltera.applock.R;
import com.veltera.applock.fragments.ThemeListFragment;
import com.veltera.applock.lazy.ThemeImageLoader;
import com.veltera.applock.model.ThemeItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ThemesAdapter extends BaseAdapter implements SharedPreferences.OnSharedPreferenceChangeListener{
	private Fragment fragment;
	private List<ThemeItem> themes;
	private LayoutInflater inflater;
	private ThemeImageLoader themeLoader;
	private SharedPreferences mPreferences;
	/**
	 * Package of the active theme, compared with each row's package and reread by refresh.
	 */
	private String selectedPackage;
	private int type = 0;
	
	public ThemesAdapter(Fragment fragment ,List<ThemeItem> themes, int type) {
		this.mPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		this.selectedPackage = mPreferences.getString("pluginPackage", fragment.getActivity().getPackageName());
		// Registered so the tick moves when "pluginPackage" changes anywhere; ThemeListFragment
		// unregisters it when its view goes.
		this.mPreferences.registerOnSharedPreferenceChangeListener(this);
		this.themes = themes;
		this.inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fragment = fragment;
		this.themeLoader = new ThemeImageLoader(fragment.getActivity(),R.drawable.transparent_d);
		this.type = type;
	}
	
	public void refresh() {
		// Rereads the package before the redraw, so the tick moves to the newly chosen theme.
		this.selectedPackage = mPreferences.getString("pluginPackage", fragment.getActivity().getPackageName());
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return themes.size();
	}

	@Override
	public ThemeItem getItem(int position) {
		return themes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
    public boolean isEnabled(int position)
    {
            // Disables list-level item clicks, so taps reach only the row listener.
            return false;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}
	
	public View getCustomView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if(row == null)
		{
			row = inflater.inflate(R.layout.row_theme_items, parent, false);
			holder = new ViewHolder(row);

            row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}
		if(position < themes.size()) {
			 ThemeItem theme = themes.get(position);
			 holder.imgTheme.setVisibility(View.VISIBLE);
			 String pName = theme.getAppPackage();
			 if(pName.equals(selectedPackage))
				 holder.imgBtnSelect.setVisibility(View.VISIBLE);
			 else
				 holder.imgBtnSelect.setVisibility(View.INVISIBLE);
			 // Type 1 keys the local loader with the prefix small_theme: plus the package, so a
			 // theme in com.example.a is requested as small_theme:com.example.a.
			 if(type == 1)
				 themeLoader.DisplayImage("small_theme:" + theme.getAppPackage(), holder.imgTheme);
			 else
				Picasso.with(fragment.getActivity()).load(theme.getThumbUrl()).fit().into(holder.imgTheme);
		} else {
			holder.imgTheme.setVisibility(View.INVISIBLE);
			holder.imgBtnSelect.setVisibility(View.INVISIBLE);
		}
		row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Clicks on out-of-range positions are ignored; the full themes list is passed
            	// along with the position.
            	if(position < themes.size())
            		((ThemeListFragment)fragment).selectItem(position,themes);
            }
        });
		return row;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Changes to other keys in the same preferences are ignored.
		if(key.equals("pluginPackage")) {
			refresh();
		}
	}
	
	private class ViewHolder {
		ImageView imgTheme;
		ImageButton imgBtnSelect;
        public ViewHolder (View v) {
        	imgTheme = (ImageView)v.findViewById(R.id.themeIcon);
        	imgBtnSelect = (ImageButton)v.findViewById(R.id.themeSelector);
        }
	}
}
