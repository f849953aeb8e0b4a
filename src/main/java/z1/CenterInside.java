package z1;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

public class CenterInside extends BitmapTransformation {
  /**
   * These bytes form the disk cache key. Changing the string invalidates results cached with this
   * transform.
   */
  private static final byte[] ID_BYTES =
      ("com.bumptech.glide.load.resource.bitmap.CenterInside").getBytes(p1.b_2.a);

  @Override
  protected Bitmap transform(
      @NonNull t1.d_2 pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
    return a0_2.c(pool, toTransform, outWidth, outHeight);
  }

  @Override
  public boolean equals(Object o) {
    // Any two instances are equal, matching the constant hashCode.
    return o instanceof CenterInside;
  }

  @Override
  public int hashCode() {
    return -670243078;
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);
  }
}
