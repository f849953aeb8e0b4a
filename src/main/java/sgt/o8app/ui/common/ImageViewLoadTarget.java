/*
 * Receives image results from Volley and builds one bitmap for an ImageView from one or more
 * layers. Bitmaps arrive from network responses through onResponse and from callers through
 * addBitmap. Each arrival calls updateImage, which acts only once the number received equals
 * expectedCount and the view's tag still matches. It then sizes, merges and rounds the layers,
 * optionally blurs them, and sets the result. An error shows the error image and blocks any later
 * merge.
 */
package sgt.o8app.ui.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import graphics.BitmapUtil;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import sgt.o8app.main.ImageLoader;

/*****
 * 用來接網路圖片，適用於只有一個ImageView的圖
 * 多個圖層結合
 * 可多張圖合併成一張圖
 * 設定外框半徑
 * */
public class ImageViewLoadTarget implements ImageListener {
	private boolean isBlurred = false;  // 是否要將圖片加模糊效果
	private List<Bitmap> loadedBitmaps = null;
	private List<Bitmap> pendingBitmaps = null;
	private final ImageView imageView;

	private int targetWidth;// 目標圖的寬
	private int targetHeight; // 目標圖的高

	private int cornerRadius;// 外框半徑
	private int scaleMode;// 縮放方式

	private final int placeholderRes;// 預設圖
	private final int errorRes;// 錯誤圖

	/**
	 * Number of layers to wait for; onErrorResponse sets it to -1, which the sum of two list sizes
	 * can never equal.
	 */
	private int expectedCount;// 圖片數

	// 與ImageView的tag比對，不同時不更新圖片，避免舊圖覆蓋新圖
	private String tag = null;

	public ImageViewLoadTarget(ImageView imageView, int targetWidth, int targetHeight, int cornerRadius, int scaleMode, int expectedCount, String tag) {
		this(imageView, targetWidth, targetHeight, cornerRadius, scaleMode, 0, 0, expectedCount, tag, false);
	}

	public ImageViewLoadTarget(ImageView imageView, int targetWidth, int targetHeight, int cornerRadius, int scaleMode, int placeholderRes, int errorRes, int expectedCount, String tag, boolean isBlurred) {
		this.imageView = imageView;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.cornerRadius = cornerRadius;
		this.scaleMode = scaleMode;
		this.placeholderRes = placeholderRes;
		this.errorRes = errorRes;
		this.expectedCount = expectedCount;

		loadedBitmaps = new ArrayList<>();
		pendingBitmaps = new ArrayList<>();

		this.tag = tag;

		this.isBlurred = isBlurred;
	}

	private void updateImage() {
		// For example, with expectedCount 2, one network bitmap plus one addBitmap call reaches 2
		// and triggers the merge; a null tag skips the tag comparison.
		if (loadedBitmaps.size() + pendingBitmaps.size() == expectedCount && (tag == null || imageView.getTag().toString().equals(tag))) {
			int targetImageWidth = targetWidth;
			int targetImageHeight = targetHeight;

			loadedBitmaps.addAll(pendingBitmaps);

			// A single layer starts from its own size; several layers are merged at the target
			// size as given.
			if (expectedCount == 1) {
				Bitmap imageBitmap = loadedBitmaps.get(0);
				targetImageWidth = imageBitmap.getWidth();
				targetImageHeight = imageBitmap.getHeight();

				// 圖比目標大且未指定縮放方式時，改為等比縮小
				if ((targetImageWidth > targetWidth || targetImageHeight > targetHeight) && scaleMode == 0) {
					// The change is stored in the field, so later updates keep scaling
					// proportionally; a 400x300 image with a 200x200 target and scaleMode 0 ends
					// up in mode 2.
					scaleMode = 2;
				}

				if (scaleMode == 1) {
					// 直接使用目標大小
					targetImageHeight = targetHeight;
					targetImageWidth = targetWidth;
				} else if (scaleMode == 2) {
					// 等比縮放至目標範圍內
					double scale = ImageLoader.computeScale(targetImageWidth, targetImageHeight, targetWidth, targetHeight);
					// The factor from ImageLoader.computeScale is applied to both sides and
					// truncated to whole pixels.
					targetImageWidth = (int) (targetImageWidth * scale);
					targetImageHeight = (int) (targetImageHeight * scale);
				}
			}

			Bitmap combinedBitmap = BitmapUtil.combineBitmaps(
					loadedBitmaps, targetImageWidth, targetImageHeight,
					3);

			combinedBitmap = BitmapUtil.roundCorners(combinedBitmap, cornerRadius);

			if (isBlurred) {
				combinedBitmap = BitmapUtil.blur(combinedBitmap);
			}

			imageView.setImageBitmap(combinedBitmap);
		}
	}

	@Override
	// 從網路取一個圖片
	public void onResponse(ImageContainer imageResponse, boolean fromCache) {
		if (imageView != null) {
			if (imageResponse.getBitmap() != null) {
				loadedBitmaps.add(imageResponse.getBitmap());
				updateImage();
			} else {
				// A response without a bitmap, which Volley delivers while a download is still
				// pending, shows the placeholder if one was given.
				if (placeholderRes != 0) {
					imageView.setImageResource(placeholderRes);
				}
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		if (expectedCount == 1 && tag != null && !imageView.getTag().toString().equals(tag)) {
			// 單張圖且tag已變更時不設定錯誤圖
		} else {
			// Besides showing the error image, -1 keeps updateImage from ever merging for this
			// target.
			expectedCount = -1;
			if (imageView != null) {
				if (errorRes != 0) {
					imageView.setImageResource(errorRes);
				}
			}
		}
	}

	public void addBitmap(Bitmap bitmap) {
		pendingBitmaps.add(bitmap);
		updateImage();
	}
}
