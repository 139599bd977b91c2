/*
 * Callback contract the lock overlay uses to report an unlock and read its starting intent.
 */
package com.veltera.applock.services.ui;

import android.content.Intent;

public interface ILockListener {
	public void onUnlock();

	public Intent getIntent();
}
