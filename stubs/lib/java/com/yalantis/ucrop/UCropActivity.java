// Stand-in for uCrop's crop screen (com.yalantis.ucrop, not served by any registry). It has no
// screen to move the frame on: it crops the largest centred part of the source image that has the
// chosen aspect ratio, writes it to the destination Uri in the chosen format, and returns
// RESULT_OK with the destination (or RESULT_ERROR_CODE with the error).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.yalantis.ucrop.model.AspectRatio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    /**
     * uCrop also defines ROTATE and ALL; this stub has only NONE and SCALE, and never reads the
     * allowed gestures.
     */
    public static final int NONE = 0;
    public static final int SCALE = 1;

    public static final int RESULT_ERROR_CODE = 96;
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Only the title, the compression format and the default ratio are read; colours,
        // gestures, hidden controls and free-style crop have no effect here.
        String title = intent.getStringExtra(UCrop.Options.EXTRA_TOOLBAR_TITLE);
        if (title != null) {
            setTitle(title);
        }
        try {
            Bitmap cropped = crop(decode(source), chosenRatio(intent));
            String formatName = intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT);
            Bitmap.CompressFormat format = formatName == null
                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
            try (OutputStream out = "file".equals(destination.getScheme())
                    ? new FileOutputStream(destination.getPath()) : getContentResolver().openOutputStream(destination)) {
                if (out == null || !cropped.compress(format, 90, out)) {
                    throw new IOException("cannot write " + destination);
                }
            }
            // uCrop's result also carries the crop's aspect ratio, size and offsets; this stub
            // returns only the destination Uri.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_ERROR_CODE, new Intent().putExtra(EXTRA_ERROR, e));
        }
        finish();
    }

    private Bitmap decode(Uri source) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("cannot read an image from " + source);
            }
            return bitmap;
        }
    }

    /** The ratio selected by default (width / height), or 0 to keep the image's own. */
    private static float chosenRatio(Intent intent) {
        Parcelable[] ratios = intent.getParcelableArrayExtra(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS);
        int selected = intent.getIntExtra(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED, 0);
        if (ratios == null || selected < 0 || selected >= ratios.length) {
            return 0;
        }
        AspectRatio ratio = (AspectRatio) ratios[selected];
        return ratio.x > 0 && ratio.y > 0 ? ratio.x / ratio.y : 0;
    }

    private static Bitmap crop(Bitmap image, float ratio) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (ratio <= 0) {
            return image;
        }
        int cropWidth = width;
        int cropHeight = Math.round(width / ratio);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.min(width, Math.round(height * ratio));
        }
        return Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }
}
