/*
 * Shrinks very large bitmaps by writing them out as a JPEG and decoding them back at a lower
 * sample size, saves bitmaps as JPEG files under the app's external files directory, and sends
 * file downloads through one shared Volley queue. init stores the context and starts the queue, so
 * it must run before saveBitmap, downloadFile or prefetch, which read those static fields.
 */
package sgt.o8app.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import sgt.utils.website.request.FileDownloadRequest;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class BitmapUtils {
	private static RequestQueue requestQueue;
	private static Context context;

    public static Bitmap downsampleIfLarge(Context context, Bitmap bitmap) {
        // Scale counts whole 4 MiB blocks in the pixel buffer, so any bitmap under 32 MiB (scale 0
        // to 7) is returned as it is; for example, a 40 MiB bitmap gives scale 10 and goes on.
        int scale = bitmap.getByteCount() / 4194304;
        if(scale <= 7) return bitmap;
        
        Bitmap result = null;
        try {
            String userId = ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)+"";
            String fileName = userId + "_" + System.currentTimeMillis() + ".jpg";
            File file = new File(context.getExternalFilesDir(""), fileName);
            FileOutputStream out = new FileOutputStream(file);
            // Quality is 700 divided by scale; since scale is at least 8 here, it is at most 87.
            // For example, scale 10 gives quality 70.
            int quality = 700;
            quality /= scale;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();

            BitmapFactory.Options options = new BitmapFactory.Options();

            // For scale 10, scale / 7 is 1 and computeSampleSize(1, 2) returns 2, so the decode
            // halves each dimension.
            options.inSampleSize = computeSampleSize(scale / 7, 2);
            result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Exception e) {
            result = bitmap;
        }
        
        return result;
    }

    public static void init(Context c) {
    	context = c;
    	
    	// The disk cache sits in a "volley" folder under the cache directory and is capped at
    	// 52428800 bytes (50 MiB).
    	requestQueue = new RequestQueue(new DiskBasedCache(new File(c.getCacheDir(), "volley"), 52428800),
    		new BasicNetwork(new HurlStack()));
    	requestQueue.start();
    }
    	
    /**
     * Writes at JPEG quality 70 and returns the file's absolute path, or null if an IOException
     * occurs.
     */
    public static String saveBitmap(Bitmap bitmap, String path, String fileName) {
    	try {
    		File file = new File(context.getExternalFilesDir(path), fileName);
    		FileOutputStream fos = new FileOutputStream(file);
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
    		fos.flush();
    		fos.close();
    		
    		return file.getAbsolutePath();
    	}catch (IOException e) {
		}
    	
    	return null;
    }
    
    /**
     * Returns the smallest number at or above factor whose square is at least x. For example, x =
     * 10 from factor 2 checks 4 and 9, which are too small, and returns 4.
     */
    private static int computeSampleSize(int x, int factor){
    	if(x > factor * factor) {
    		return computeSampleSize(x, factor + 1);
    	}else {
    		return factor;
    	}
    }
    
    public static void downloadFile(String url, Response.Listener<File> l, Response.ErrorListener el){
    	requestQueue.add(new FileDownloadRequest(context, url, l, el));
    }
    
    public static void prefetch(String url){
    	// The request has no listeners, so the result is never reported to the caller.
    	requestQueue.add(new FileDownloadRequest(context, url, null, null));
    }
}
