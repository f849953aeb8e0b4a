/*
 * Runs on the main looper to preload a notification image through ImageLoader, then sets it as a
 * big-picture style and passes the builder to the callback. If no bitmap is available after
 * preloading, the builder is passed on without an expanded style, so the notification is still
 * posted in either case.
 */
package sgt.o8app.service;

import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import sgt.o8app.main.ImageLoader;

class ImageTask implements Runnable {
    final FCMService service;
    final String imageUrl;
    final NotificationCompat.Builder builder;
    final FCMService.NotificationCallback callback;

    ImageTask(FCMService service, String imageUrl, NotificationCompat.Builder builder, FCMService.NotificationCallback callback) {
        this.service = service;
        this.imageUrl = imageUrl;
        this.builder = builder;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The completion Runnable posts the notification on whichever thread ImageLoader runs it.
        ImageLoader.preload(imageUrl, new Runnable() {
            @Override
            public void run() {
                Bitmap loadedImage = ImageLoader.getBitmap(imageUrl);
                if (loadedImage == null) {
                    callback.onNotificationReady(builder);
                } else {
                    NotificationCompat.BigPictureStyle bs = new NotificationCompat.BigPictureStyle().bigPicture(loadedImage);
                    builder.setStyle(bs);
                    callback.onNotificationReady(builder);
                }
            }
        });
    }
}
