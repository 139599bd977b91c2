/*
 * Backs the sticky-header grid of installed apps, each with a lock switch. The constructor keeps
 * two lists: originalData, its own copy of the given entries, and filteredData, the list on
 * screen, which starts as the caller's list and is swapped by ItemFilter. Both lists hold the same
 * AppItem objects, because addAll copies references. Toggling a switch in a filtered view
 * therefore also changes originalData, which saveToPreference writes out as package names. Each
 * select method edits items, redraws, then saves.
 */
package com.veltera.applock.fragments.adapter;

import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.common.AppListPreference;
import com.veltera.applock.fragments.AppLockFragment;
import com.veltera.applock.model.AppItem;
import com.veltera.applock.widget.sticky.MasterGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppListAdapter extends ArrayAdapter<AppItem> implements MasterGridHeadersSimpleAdapter {
    private final AppLockFragment fragment;

    private LayoutInflater inflater;
    /**
     * Never reassigned after construction, and every filter run searches it, so it must hold all
     * apps even while a query narrows the view.
     */
    private List<AppItem> originalData = new ArrayList<AppItem>();
    /**
     * The list that getCount, getItem, the headers and the select methods read; publishResults
     * replaces it on the UI thread.
     */
    private List<AppItem> filteredData;
    private ItemFilter mFilter = new ItemFilter();

    public AppListAdapter(AppLockFragment fragment, List<AppItem> list) {
        super(fragment.getActivity(), R.layout.row_app_item);
        this.fragment = fragment;
        inflater = this.fragment.getActivity().getLayoutInflater();
        originalData.clear();
        originalData.addAll(list);
        filteredData = list;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public AppItem getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are addressed by position only.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder;
        if (row == null) {
            row = inflater.inflate(R.layout.row_app_item, parent, false);
            holder = new Holder(row);
            // The holder rides on the row's tag, so a recycled row skips the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        final AppItem item = filteredData.get(position);
        String appLabel = item._Label;
        // Two system packages get fixed labels from resources instead of their own _Label; every
        // other app shows its label as is.
        if (item._PackageName.equals("com.android.packageinstaller")) {
            appLabel = fragment.getActivity().getString(R.string.app_uninstall);
        } else if (item._PackageName.equals("com.android.systemui")) {
            appLabel = fragment.getActivity().getString(R.string.app_recent);
        }
        holder.tvAppName.setText(appLabel);
        fragment.getImageLoader().displayImage(item._PackageName, item._Name, holder.imageView);
        holder.tvAppCat.setText(item._Message);

        final Holder clickHolder = holder;
        // The listener is replaced before setChecked below, so if a recycled row's switch changes
        // state, the callback reports against this row's item rather than the one the row showed
        // before.
        holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectOne(item, isChecked);
            }
        });
        holder.box.setChecked(item._Included);

        // A click anywhere on the row toggles the switch, which fires the checked listener and so
        // selectOne.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickHolder.box.toggle();
            }
        });
        return row;
    }

    public void selectOne(final AppItem item, boolean isChecked) {
        // Matches by package name, not by object, so every visible entry with that package takes
        // the new state; entries hidden by the filter are left as they are.
        for (AppItem app : filteredData) {
            if (app._PackageName.equals(item._PackageName)) {
                app._Included = isChecked;
            }
        }
        notifyDataSetChanged();
        saveToPreference();
    }

    public void selectAllImp(boolean isChecked) {
        for (AppItem app : filteredData) {
            // _Important holds a string resource id, so only items in the group headed by
            // app_content_header_rec change.
            if (app._Important == R.string.app_content_header_rec) {
                app._Included = isChecked;
            }
        }
        notifyDataSetChanged();
        saveToPreference();
    }

    public void selectAll(boolean isChecked) {
        for (AppItem app : filteredData) {
            app._Included = isChecked;
        }
        notifyDataSetChanged();
        saveToPreference();

    }

    public boolean isEnabled(int position) {
        // With every position disabled, the list's own item click does nothing; rows react only
        // through the click listener set in getCustomView.
        return false;
    }

    /**
     * this function is used to save the package names of the included applications;
     */
    public void saveToPreference() {
        ArrayList<String> allowed = new ArrayList<String>();
        // The array is built from all entries, so included apps hidden by a filter stay saved.
        for (AppItem app : originalData) {
            if (app._Included) {
                allowed.add(app._PackageName);
            }
        }
        // An empty selection still writes, saving an empty array.
        AppListPreference.getInstance(fragment.getActivity()).saveApplicationList(allowed.toArray(new String[0]));
    }

    private static class Holder {
        private final TextView tvAppName;
        private final TextView tvAppCat;
        private final SwitchCompat box;
        private final ImageView imageView;

        Holder(View v) {
            tvAppName = (TextView) v.findViewById(R.id.row_item_name);
            tvAppCat = (TextView) v.findViewById(R.id.row_app_cat);
            box = (SwitchCompat) v.findViewById(R.id.check_box);
            imageView = (ImageView) v.findViewById(R.id.image);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Rows that share the same _Important resource id share one header id, so the grid groups
        // them under a single section.
        return filteredData.get(position)._Important;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.section_view, viewGroup, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.listTextView);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        final AppItem item = filteredData.get(position);
        // The header text is the string resource whose id is the row's _Important.
        holder.textView.setText(this.fragment.getActivity().getResources().getString(item._Important));
        return view;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    protected class HeaderViewHolder {
        public TextView textView;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query resets the view to the originalData list itself, not to the
            // list first passed in.
            if (constraint != null && constraint.length() != 0) {
                // Query and candidates are lower-cased with the same default locale, which makes
                // the match case-insensitive.
                String filterString = constraint.toString().toLowerCase(Locale.getDefault());
                final List<AppItem> list = originalData;
                int count = list.size();
                final ArrayList<AppItem> matches = new ArrayList<AppItem>(count);

                AppItem app;

                for (int i = 0; i < count; i++) {
                    app = list.get(i);
                    // Label and package name are joined before matching, so a query can span the
                    // seam: label Notes with package com.example.notes gives
                    // notescom.example.notes, which contains sc.
                    if ((app._Label + app._PackageName).toLowerCase(Locale.getDefault()).contains(filterString)) {
                        matches.add(app);
                    }
                }
                results.values = matches;
                results.count = matches.size();
            } else {
                results.values = originalData;
                results.count = originalData.size();
            }

            return results;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls publishResults on the UI thread after performFiltering has run on a
            // worker thread, so filteredData only changes here.
            if (results != null && results.values != null) {
                filteredData = (ArrayList<AppItem>) results.values;
                notifyDataSetChanged();
            }
        }

    }
}
