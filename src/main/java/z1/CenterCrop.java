/*
 * Glide bitmap transformation that scales an image to cover the requested size and crops the
 * overflow evenly around the center. It holds no state, so every instance is equal, shares one
 * fixed hash and writes the same ID bytes into the disk cache key.
 */
package z1;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class CenterCrop extends BitmapTransformation {
  /**
   * Cache keys depend only on this string, so any transformation digesting the same string shares
   * cached results with this one.
   */
  private static final byte[] ID_BYTES =
      ("com.bumptech.glide.load.resource.bitmap.CenterCrop").getBytes(Key.CHARSET);

  @Override
  protected Bitmap transform(
      @NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
    return TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CenterCrop;
  }

  @Override
  public int hashCode() {
    return -599754482;
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);
  }
}
