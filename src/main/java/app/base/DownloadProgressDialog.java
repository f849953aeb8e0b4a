/*
 * Builds the update download dialog's views in code and keeps its texts and percentage in fields,
 * so the setters work before or after the dialog is shown. Each setter stores its value and then
 * calls refresh, which copies every field to the views once onCreate has made them. onCreate ends
 * with its own refresh, so values set earlier show up when it opens.
 */
package app.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dialog.BaseDialog;

/**
 * The app update's download dialog: a title, a message, a progress bar with its percentage and a
 * description under it. It can't be cancelled; the download controller dismisses it.
 */
public class DownloadProgressDialog extends BaseDialog {
    /**
     * Multiplier from design pixels to screen pixels, applied to the padding and every text size.
     */
    private final double scale;
    private CharSequence title = "";
    private CharSequence message = "";
    private CharSequence description = "";
    private int progress;
    private TextView titleView;
    private TextView messageView;
    private TextView descriptionView;
    private TextView percentView;
    private ProgressBar progressBar;

    public DownloadProgressDialog(Activity activity, double scale) {
        super(activity);
        this.scale = scale;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 32 design pixels on every side; at a scale of 1.5 this is 48 px.
        int padding = (int) (32 * scale);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);
        titleView = text(36);
        messageView = text(28);
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 makes the bar's value equal to the percentage shown under it.
        progressBar.setMax(100);
        percentView = text(28);
        descriptionView = text(24);
        layout.addView(titleView);
        layout.addView(messageView);
        layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(percentView);
        layout.addView(descriptionView);
        setContentView(layout);
        // Pushes values that were set before the views existed.
        refresh();
    }

    private TextView text(int designSize) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        // The size is in raw pixels, not sp, so only the scale decides it: a design size of 28 at
        // scale 0.5 gives 14 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (designSize * scale));
        return view;
    }

    private void refresh() {
        // Before onCreate the views are null; the values wait in the fields until onCreate's own
        // refresh.
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        messageView.setText(message);
        descriptionView.setText(description);
        progressBar.setProgress(progress);
        percentView.setText(progress + "%");
    }

    public void setTitleText(CharSequence title) {
        this.title = title;
        refresh();
    }

    public void setMessageText(CharSequence message) {
        this.message = message;
        refresh();
    }

    public void setDescription(CharSequence description) {
        this.description = description;
        refresh();
    }

    /** 0..100. */
    public void setProgress(int progress) {
        // Clamped so the bar and the percent text agree: 150 shows 100% and -5 shows 0%.
        this.progress = Math.max(0, Math.min(100, progress));
        refresh();
    }
}
