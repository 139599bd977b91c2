/*
 * Shows a grid of lock-screen background swatches and writes the chosen one to default shared
 * preferences. The chosen entry is remembered by name in "bg_name_wb", and its cell shows the
 * selector button. When type is 0, the final cell is a custom colour swatch that opens a colour
 * picker instead of applying a theme. Both setTheme and the picker's OK button store the choice,
 * update name, show a snackbar, redraw and call changeBG on the host, so the Activity passed in
 * must be a LockBgActivity.
 */
package com.veltera.applock.fragments.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.veltera.applock.LockBgActivity;
import com.veltera.applock.R;
import com.veltera.applock.bg.BGColor;
import com.veltera.applock.bg.BgGradient;
import com.veltera.applock.bg.BgRes;
import com.veltera.applock.colorpicker.OnColorSelectedListener;
import com.veltera.applock.colorpicker.builder.ColorPickerClickListener;
import com.veltera.applock.colorpicker.builder.ColorPickerDialogBuilder;
import com.veltera.applock.common.AppConsts;

import java.util.List;

public class BgThemesAdapter extends BaseAdapter {
    private Activity mContext;
    private List<BgRes> bgs;
    private LayoutInflater inflater;
    private SharedPreferences mPreferences;
    /**
     * Name of the selected background, read from "bg_name_wb"; null until something has been
     * chosen.
     */
    private String name;
    /**
     * Colour painted in the custom cell; it changes live while the picker is open and is restored
     * on cancel.
     */
    private int own_color;
    /**
     * Only compared against 0: type 0 enables the custom colour cell and the default tick on
     * position 0.
     */
    private int type = 0;

    public BgThemesAdapter(Activity context, List<BgRes> backgrounds, int type) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        own_color = mPreferences.getInt("custom_color", 0xFF02AA9A);
        this.mContext = context;
        name = mPreferences.getString("bg_name_wb", null);
        bgs = backgrounds;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.type = type;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bgs.size();
    }

    @Override
    public BgRes getItem(int position) {
        return bgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled positions turn off the list's item click, so taps go only to each row's own
        // listener.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            row = inflater.inflate(R.layout.row_bg_items, parent, false);
            holder = new ViewHolder(row);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        if (position < bgs.size()) {
            BgRes theme = bgs.get(position);
            holder.imgTheme.setVisibility(View.VISIBLE);


            // With no stored name, type 0 ticks position 0 as the default, and other types show no
            // tick.
            if (name != null) {
                if (name.equals(theme.getName()))
                    holder.imgBtnSelect.setVisibility(View.VISIBLE);
                else
                    holder.imgBtnSelect.setVisibility(View.INVISIBLE);
            } else if (position == 0 && type == 0) {
                holder.imgBtnSelect.setVisibility(View.VISIBLE);
            } else {
                holder.imgBtnSelect.setVisibility(View.INVISIBLE);
            }

            // In type 0 the last cell ignores its BgRes drawable, paints own_color and shows the
            // add icon; with 5 entries that is position 4.
            if (type == 0 && position == bgs.size() - 1) {
                setBackground(new ColorDrawable(own_color), holder.imgTheme);

                holder.addView.setVisibility(View.VISIBLE);

            } else {
                setBackground(theme.getDrawable(), holder.imgTheme);

                holder.addView.setVisibility(View.GONE);
            }

        } else {
            holder.imgTheme.setVisibility(View.INVISIBLE);
            holder.imgBtnSelect.setVisibility(View.INVISIBLE);
        }
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only type 0's last position (the own-colour cell) opens the colour picker; all
                // other positions apply their theme.
                if (type != 0 || position < bgs.size() - 1)
                    setTheme(bgs.get(position));
                else
                    ownColorSelect();
            }
        });
        return row;
    }

    private void ownColorSelect() {
        // Kept so Cancel can undo the live preview made by onColorSelected.
        final int tempColor = own_color;
        ColorPickerDialogBuilder.with(mContext)
                .setTitle(R.string.title_color)
                .initialColor(own_color)
                .density(15)
                .showColorPreview(false)
                .showAlphaSlider(true)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    public void onColorSelected(int selectedColor) {
                        // Only a preview: nothing is written until OK is pressed.
                        own_color = selectedColor;
                        notifyDataSetChanged();
                    }
                })
                .setPositiveButton(R.string.text_dialog_ok, new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        // Stores mode 0 with the picked colour, the same layout as a BGColor
                        // choice, under the name own_color; commit writes synchronously, so the
                        // values are stored before changeBG runs.
                        mPreferences.edit().putInt("custom_lock_bg_", 0).putInt("custom_color", selectedColor)
                                .putString("bg_name_wb", "own_color").commit();
                        own_color = selectedColor;
                        name = "own_color";
                        showToast();
                        notifyDataSetChanged();
                        ((LockBgActivity) mContext).changeBG();
                    }
                }).setNegativeButton(R.string.text_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Restores the colour from before the dialog, so the cell drops the preview.
                own_color = tempColor;
                notifyDataSetChanged();
            }
        })
                .build()
                .show();

    }

    private void showToast() {
        AppConsts.showSnackBarMessage(mContext, R.string.bg_sucess_msg);
    }

    public void setTheme(BgRes res) {
        if (res != null) {
            name = res.getName();

            // A BGColor stores mode 0 plus its colour, and a BgGradient stores mode 1 and only its
            // name. Any other BgRes writes nothing, yet still updates name, shows the snackbar and
            // calls changeBG.
            if (res instanceof BGColor) {
                mPreferences.edit().putInt("custom_lock_bg_", 0).putInt("custom_color", ((BGColor) res).getColorValue())
                        .putString("bg_name_wb", name).commit();
            } else if (res instanceof BgGradient) {
                mPreferences.edit().putInt("custom_lock_bg_", 1).putString("bg_name_wb", name).commit();
            }
            showToast();
            notifyDataSetChanged();
            ((LockBgActivity) mContext).changeBG();
        }
    }

    @SuppressLint("NewApi")
    private void setBackground(Drawable drawable, View view) {
        // View.setBackground exists from API 16 (JELLY_BEAN); older releases use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    private class ViewHolder {
        ImageView imgTheme, addView;
        ImageButton imgBtnSelect;

        public ViewHolder(View v) {
            imgTheme = (ImageView) v.findViewById(R.id.themeIcon);
            addView = (ImageView) v.findViewById(R.id.addView);
            imgBtnSelect = (ImageButton) v.findViewById(R.id.themeSelector);
        }
    }
}
