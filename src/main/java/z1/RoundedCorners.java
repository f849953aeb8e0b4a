/*
 * Glide bitmap transformation that rounds an image's corners by a fixed radius and ignores the
 * requested output size. The radius is its only state, so equality, hash and disk cache key all
 * depend on it. Two instances with the same radius therefore share cached results.
 */
package z1;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class RoundedCorners extends BitmapTransformation {
  private static final byte[] ID_BYTES =
      ("com.bumptech.glide.load.resource.bitmap.RoundedCorners").getBytes(Key.CHARSET);

  private final int roundingRadius;

  /**
   * @param roundingRadius the desired radius for the corners of the image; must be greater than 0.
   */
  public RoundedCorners(int roundingRadius) {
    // Zero or a negative radius makes checkArgument throw IllegalArgumentException.
    Preconditions.checkArgument(roundingRadius > 0, "roundingRadius must be greater than 0.");
    this.roundingRadius = roundingRadius;
  }

  @Override
  protected Bitmap transform(
      @NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
    return TransformationUtils.roundedCorners(pool, toTransform, roundingRadius);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof RoundedCorners) {
      RoundedCorners other = (RoundedCorners) o;
      return roundingRadius == other.roundingRadius;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines a fixed seed with the radius hash, matching equals.
    return Util.hashCode(-569625254, Util.hashCode(roundingRadius));
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);

    // Appends the radius as four big-endian bytes, e.g. 16 gives 00 00 00 10, so radii 16 and 24
    // produce different keys.
    byte[] radiusData = ByteBuffer.allocate(4).putInt(roundingRadius).array();
    messageDigest.update(radiusData);
  }
}
