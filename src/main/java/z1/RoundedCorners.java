package z1;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class RoundedCorners extends BitmapTransformation {
  private static final byte[] ID_BYTES =
      ("com.bumptech.glide.load.resource.bitmap.RoundedCorners").getBytes(p1.b_2.a);

  private final int roundingRadius;

  /**
   * @param roundingRadius the desired radius for the corners of the image; must be greater than 0.
   */
  public RoundedCorners(int roundingRadius) {
    m2.j_2.a(roundingRadius > 0, "roundingRadius must be greater than 0.");
    this.roundingRadius = roundingRadius;
  }

  @Override
  protected Bitmap transform(
      @NonNull t1.d_2 pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
    // outWidth and outHeight are ignored; only the radius shapes the result.
    return a0_2.n(pool, toTransform, roundingRadius);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof RoundedCorners) {
      RoundedCorners other = (RoundedCorners) o;
      // Equality depends on the radius, as do hashCode and the disk cache key. All three must
      // change together.
      return roundingRadius == other.roundingRadius;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return m2.k_2.m(-569625254, m2.k_2.l(roundingRadius));
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);

    // The radius is appended as four big-endian bytes, so 16 adds 00 00 00 10 and each radius gets
    // its own key.
    byte[] radiusData = ByteBuffer.allocate(4).putInt(roundingRadius).array();
    messageDigest.update(radiusData);
  }
}
