package app.base;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sgt.apk.R;

/** The self-update's progress: title, message, description and a percentage bar, sized by the screen scale. */
public class DownloadProgressDialog extends Dialog {
    private final TextView titleText;
    private final TextView messageText;
    private final TextView descriptionText;
    private final TextView percentText;
    private final ProgressBar progressBar;

    public DownloadProgressDialog(Context context, double scale) {
        super(context, R.style.progressDialogStyle);
        setContentView(R.layout.dialog_download_progress);
        setCancelable(false);
        titleText = findViewById(R.id.tvTitle);
        messageText = findViewById(R.id.tvMessage);
        descriptionText = findViewById(R.id.tvDescription);
        percentText = findViewById(R.id.tvPercent);
        progressBar = findViewById(R.id.pbDownload);
        progressBar.getLayoutParams().width = (int) (560 * scale);
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    public void setMessageText(String message) {
        messageText.setText(message);
    }

    public void setDescription(CharSequence description) {
        descriptionText.setText(description);
    }

    public void setProgress(int percent) {
        progressBar.setProgress(percent);
        percentText.setText(percent + "%");
    }
}
