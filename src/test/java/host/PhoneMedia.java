package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.robolectric.Robolectric;

/**
 * The phone's camera and photo gallery, as far as the app sees them: the camera writes its picture into the
 * request's EXTRA_OUTPUT; the picker answers with a content://media Uri of a picture in DCIM, whose provider gives
 * its "_data" path and its bytes.
 */
public class PhoneMedia extends ContentProvider {
    /** Answers the app's last request for the camera or a picker with a picture of "WxH" pixels. */
    static void answer(Context app, PhoneHost.Request request, String size) throws Exception {
        String[] wh = size.split("x");
        Bitmap picture = Bitmap.createBitmap(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        Intent data = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent().getAction())) {
            try (OutputStream out = app.getContentResolver().openOutputStream(request.intent().getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else {
            File dcim = dcim();
            dcim.mkdirs();
            File file = new File(dcim, "IMG_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Robolectric.setupContentProvider(PhoneMedia.class, "media");
            data = new Intent().setData(Uri.parse("content://media/external/images/media/" + file.getName()));
        }
        shadowOf(request.from()).receiveResult(request.intent(), Activity.RESULT_OK, data);
    }

    private static File file(Uri uri) {
        return new File(dcim(), uri.getLastPathSegment());
    }

    /** DCIM in the shared storage's root, as on a phone (Robolectric keeps its public directories in another folder). */
    private static File dcim() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // a picture's row (its "_data" path); another lookup (the notification sounds) finds no picture here
        String[] columns = projection != null ? projection : new String[] {MediaStore.Images.Media.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (file(uri).isFile()) {
            cursor.addRow(java.util.Arrays.stream(columns).map(c -> MediaStore.Images.Media.DATA.equals(c) ? file(uri).getPath() : null).toArray());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
