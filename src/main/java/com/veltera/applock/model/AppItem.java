/*
 * Describes one app in the lock list and picks, at construction, the header and description string
 * resources it shows. Items under the recommended header sort before all others, then by label.
 * Two items are equal when their package names match, whatever their labels or flags.
 */
package com.veltera.applock.model;

import com.veltera.applock.R;
import com.veltera.applock.common.AppConsts;

import java.util.Locale;

public class AppItem implements Comparable<AppItem> {

	public final String _Label, _Name, _PackageName;
	public boolean _Included;
	public final int _Message, _Important;
	public final boolean _IsSystem;

	public AppItem(String label, String name, String packageName,boolean included, boolean important, boolean isSystem) {
		_Label = label;
		_Name = name;
		_PackageName = packageName;
		_Included = included;
		_IsSystem = isSystem;

		// A package with a predefined message always lands under the recommended header and
		// ignores the important flag. A result of -1 falls through to the important and system
		// flags instead.
		int id = AppConsts.getMessageId(packageName);
		if (id != -1) {
			_Message = id;
			_Important = R.string.app_content_header_rec;
		} else { // no predefined message for this package


			if (important) {
				_Important = R.string.app_content_header_rec;
			} else {
				_Important = R.string.app_content_header_other;
			}

			if (_IsSystem) {
				_Message = R.string.app_content_desc_system;
			} else {
				_Message = R.string.app_content_desc_installed;
			}
		}
	}

	@Override
	public String toString() {
		return _Label + " :" + _Included;
	}

	@Override
	public int compareTo(AppItem another) {
		// For example, a recommended item labelled "Zoo" still sorts before a non-recommended
		// "Apps". Labels are compared lower-cased in the English locale.
		if (this._Important == R.string.app_content_header_rec
				&& another._Important != R.string.app_content_header_rec) {
			return -1;
		} else if (this._Important != R.string.app_content_header_rec &&
				another._Important == R.string.app_content_header_rec) {
			return 1;
		} else {
			return this._Label.toLowerCase(Locale.ENGLISH).compareTo(another._Label.toLowerCase(Locale.ENGLISH));
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (!(o instanceof AppItem)) {
			return super.equals(o);
		}

		AppItem other = (AppItem) o;
		return this._PackageName.equals(other._PackageName);
	}

	@Override
	public int hashCode() {
		return _PackageName.hashCode();
	}
}
