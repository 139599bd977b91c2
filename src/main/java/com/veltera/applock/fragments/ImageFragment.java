/*
 * Lets the user pick, crop and enable a custom image kept as IMG_PHOTO_Applock.jpg in the app's
 * external files directory. The floating button, or turning the switch on while no image is
 * stored, opens a gallery picker (request 100). The picked Uri goes to CropAcitivity with an empty
 * target file (request 101), and a successful crop is renamed over the stored image. The switch
 * mirrors the "my_image" preference, setImage keeps the switch in line with whether the file
 * loads, and onChange clears the option when the host activity calls it.
 */
package com.veltera.applock.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.CropAcitivity;
import com.veltera.applock.LockBgActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.ImageUtils;
import com.veltera.applock.common.ThemeResourceUtils;

import java.io.File;
import java.io.IOException;

public class ImageFragment extends Fragment implements LockBgActivity.IBgChangeListener {
	private ImageView image;
	private TextView tvTitle, tvSubTitle;
	private SwitchCompat mSwitch;
	private SharedPreferences mPref;
	FloatingActionButton mFab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image, container,
				false);
		image = (ImageView) rootView.findViewById(R.id.img_my_image);
		// mPref has to be set before init runs, because init reads "my_image" and its listeners
		// write it.
		mPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		init(rootView);
		return rootView;
	}

	private void init(View view) {
		((LockBgActivity) getActivity()).setIBgListener(this);
		tvTitle = (TextView) view.findViewById(R.id.row_item_name);
		tvSubTitle = (TextView) view.findViewById(R.id.row_app_cat);
		mSwitch = (SwitchCompat) view.findViewById(R.id.check_box);
		tvTitle.setText(R.string.title_enable_image);
		tvSubTitle.setText(R.string.desc_enable_image);
		mFab = (FloatingActionButton) view.findViewById(R.id.fab_image);
		view.findViewById(R.id.image).setVisibility(View.GONE);
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choiceAvatarFromGallery();
			}
		});
		// CompoundButton fires this only when the checked state actually changes, so the
		// setChecked calls in setImage and onActivityResult also write the preference through
		// here.
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					File file = new File(
							getActivity().getExternalFilesDir(null),
							"IMG_PHOTO_Applock.jpg");
					// no stored image yet: let the user pick one first
					if (!file.exists()) {
						choiceAvatarFromGallery();
						return;
					}
				}
				mPref.edit()
						.putBoolean("my_image", isChecked)
						.commit();
			}
		});
		// This value is only a starting point: setImage turns it false when the file is missing or
		// fails to load.
		boolean isImage = mPref.getBoolean("my_image",
				false);
		// The top row may be absent from the layout. When it exists, tapping it toggles the switch
		// and goes through the same listener as a direct tap.
		if (view.findViewById(R.id.top) != null)
			view.findViewById(R.id.top).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mSwitch.toggle();
						}
					});
		setImage(isImage);
	}

	/**
	 * Shows the stored image if it loads, otherwise the thumb. A missing file, or one that fails
	 * to load, forces isImage false.
	 */
	private void setImage(boolean isImage) {
		File file = new File(getActivity().getExternalFilesDir(null),
				"IMG_PHOTO_Applock.jpg");
		Bitmap btm = null;
		if (file.exists()) {
			btm = ImageUtils.getinstance().loadImage(getActivity(), file, 1280,
					1920);
			if (btm == null && isImage)
				isImage = false;
		} else
			image.setImageResource(R.drawable.thumb);
		if (btm != null) {
			mFab.setImageResource(R.drawable.ic_menu_edit);
			image.setImageBitmap(btm);
		} else {
			isImage = false;
			mFab.setImageResource(R.drawable.ic_plus);
			image.setImageResource(R.drawable.thumb);
		}
		// If this changes the switch, its listener saves the new value. For example, a saved true
		// with an unreadable file ends up stored as false.
		mSwitch.setChecked(isImage);
	}

	private void choiceAvatarFromGallery() {
		try {
			Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent,
					100);
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// A successful result that carries no Uri does nothing, and the switch stays as it
				// is.
				if (data != null && data.getData() != null) {
					Intent in = new Intent(getActivity(), CropAcitivity.class);
					in.setData(data.getData());
					// The crop goes to its own empty file, so the old image stays until a crop
					// succeeds. If the file can't be created, no crop starts.
					File f = createNewFile();
					try {
						f.createNewFile();
					} catch (IOException e) {
						return;
					}
					// CropAcitivity receives the target path through the "EXTRA_PATH" extra.
					in.putExtra("EXTRA_PATH", f.getAbsolutePath());

					startActivityForResult(in,
							101);
				}
			} else {
				// Backing out of the picker puts the switch back to the saved state.
				mSwitch.setChecked(mPref.getBoolean("my_image", false));
			}
		} else if (101 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// The rename happens before setChecked(true). That way the switch listener finds
				// the stored file and saves true, instead of opening the picker again.
				new File(getActivity().getExternalFilesDir(null), "IMG_PHOTO_Applock_crop.jpg").renameTo(
						new File(getActivity().getExternalFilesDir(null), "IMG_PHOTO_Applock.jpg"));
				mSwitch.setChecked(true);
				ThemeResourceUtils.getInstance(getActivity()).resetBitmap();
				mPref.edit()
						.putBoolean("my_image", true)
						.commit();
				mFab.setImageResource(R.drawable.ic_menu_edit);
				setImage(true);
			} else {
				// A cancelled or failed crop turns the option off. setImage(false) still shows an
				// existing image, but the switch stays unchecked.
				if (mSwitch.isChecked())
					mSwitch.setChecked(false);
				mPref.edit()
						.putBoolean("my_image", false)
						.commit();
				setImage(false);
			}
			// Rebuilds the host's options menu so it reflects the new state.
			ActivityCompat.invalidateOptionsMenu(getActivity());
		}

	}

	/**
	 * Deletes an existing crop file and recreates it empty. Returns the same path either way.
	 */
	private File createNewFile() {
		File file = new File(getActivity().getExternalFilesDir(null),
				"IMG_PHOTO_Applock_crop.jpg");
		if (file.exists()) {
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	@Override
	public void onChange() {
		// Unchecking the switch fires its listener, which already stores false. The explicit
		// commit also covers the case where the switch was already off.
		if (mSwitch.isChecked())
			mSwitch.setChecked(false);
		mPref.edit().putBoolean("my_image", false)
				.commit();
	}

}
