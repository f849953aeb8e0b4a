/*
 * Download progress panel made of a progress bar and an atlas-drawn number view, both driven by
 * setProgress. setVisible shows or hides the inner download layout rather than this view.
 */
package sgt.o8app.customUI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;

import app.ui.binding.GameMenuDownloadBinding;

import com.sgt.apk.R;

public class GameMenuDownloadView extends ConstraintLayout {

    private GameMenuDownloadBinding binding;
    private Context context;

    public GameMenuDownloadView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.binding = DataBindingUtil.inflate(LayoutInflater.from(this.getContext()), R.layout.layout_game_menu_download, this, true);

        setupNumberView();

        //默認進度
        binding.progressBar.setProgress(10);
    }

    private void setupNumberView() {
        // Seeds the number view with "00" and the digit atlas drawable. Digit and sign sizes come
        // from dimension resources, truncated to whole pixels.
        binding.numberView.loadAtlas("00",
                R.drawable.download_number,
                (int) context.getResources().getDimension(R.dimen.game_menu_download_number_width),
                (int) context.getResources().getDimension(R.dimen.game_menu_download_number_height),
                '0',
                (int) context.getResources().getDimension(R.dimen.ngame_menu_download_number_sign_width),
                new char[0]);
    }

    @SuppressLint("SetTextI18n")
    public void setProgress(int progress) {

        // The bar never shows less than 5, so low values still draw a visible sliver. The number
        // still shows the real value.
        if (progress < 5) {

            this.binding.progressBar.setProgress(5);
        } else {

            this.binding.progressBar.setProgress(progress);
        }
        // Pads single digits to two characters: 7 becomes "07" and 42 stays "42". A value of 100
        // gives three characters.
        if (progress < 10) {
            this.binding.numberView.setText("0" + progress);
        } else {
            this.binding.numberView.setText("" + progress);
        }

    }

    public void setVisible(int visible) {

        this.binding.downloadLayout.setVisibility(visible);

    }
}
