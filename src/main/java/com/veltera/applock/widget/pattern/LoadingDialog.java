package com.veltera.applock.widget.pattern;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows a progress dialog while doInBackground runs and closes it when the task
 * ends or is cancelled. Subclasses that override onPostExecute or onCancelled call super. Only an
 * Activity can hold the dialog; with any other context (the overlay service) the task runs without
 * one.
 */
public abstract class LoadingDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Context mContext;
    private final boolean mCancelable;
    private ProgressDialog mDialog;

    /**
     * @param cancelable whether the user may cancel the dialog, which cancels the task.
     */
    public LoadingDialog(Context context, boolean cancelable) {
        mContext = context;
        mCancelable = cancelable;
    }

    @Override
    protected void onPreExecute() {
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(mCancelable);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            mDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        dismiss();
    }

    @Override
    protected void onCancelled() {
        dismiss();
    }

    private void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
