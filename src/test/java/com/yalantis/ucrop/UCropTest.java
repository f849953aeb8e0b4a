package com.yalantis.ucrop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UCropTest {

    @Test
    public void cropsTheCentreToTheRatioIntoTheDestination() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        File source = new File(caller.getCacheDir(), "in.png");
        File destination = new File(caller.getCacheDir(), "out.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setAspectRatioOptions(0, new AspectRatio("", 2, 3));

        UCrop.of(Uri.fromFile(source), Uri.fromFile(destination)).withOptions(options).start(caller, 2);

        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        ActivityController<UCropActivity> crop = Robolectric.buildActivity(UCropActivity.class, started).create();
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        Bitmap result;
        try (FileInputStream in = new FileInputStream(destination)) {
            result = BitmapFactory.decodeStream(in);
        }
        assertEquals(80, result.getWidth());
        assertEquals(120, result.getHeight());
    }
}
