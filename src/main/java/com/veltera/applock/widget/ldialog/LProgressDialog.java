package com.veltera.applock.widget.ldialog;

import android.app.Dialog;
import android.content.Context;
import android.text.format.Formatter;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltera.applock.R;

/**
 * A dialog with a title, a message, an overall bar for the whole job and a bar for the file at
 * hand, with that file's size done and in all.
 */
public class LProgressDialog extends Dialog {

    private final TextView tvTitle;
    private final TextView tvMessage;
    private final ProgressBar progress;
    private final TextView tvPercent;
    private final ProgressBar progress2;
    private final TextView tvSecondary;

    public LProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ldialog_progress);
        tvTitle = (TextView) findViewById(R.id.ldialog_title);
        tvMessage = (TextView) findViewById(R.id.ldialog_message);
        progress = (ProgressBar) findViewById(R.id.ldialog_progress);
        tvPercent = (TextView) findViewById(R.id.ldialog_percent);
        progress2 = (ProgressBar) findViewById(R.id.ldialog_progress2);
        tvSecondary = (TextView) findViewById(R.id.ldialog_secondary);
    }

    @Override
    public void setTitle(int titleId) {
        tvTitle.setText(titleId);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }

    public void setMax(int max) {
        progress.setMax(max);
        showPercent();
    }

    public void setProgress(int value) {
        progress.setProgress(value);
        showPercent();
    }

    public void setMax2(int max) {
        progress2.setMax(max);
    }

    public void setProgress2(int value) {
        progress2.setProgress(value);
    }

    /**
     * Shows the current file's bytes done out of its size, e.g. "1.5 MB / 3.0 MB".
     */
    public void setTextSecondary(long total, long current) {
        tvSecondary.setText(Formatter.formatFileSize(getContext(), current) + " / "
                + Formatter.formatFileSize(getContext(), total));
    }

    private void showPercent() {
        int max = progress.getMax();
        tvPercent.setText((max > 0 ? progress.getProgress() * 100 / max : 0) + "%");
    }
}
