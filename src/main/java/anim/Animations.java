/*
 * Builds a looping frame animation from an array resource. create records the resource and the
 * time per frame, attachTo reads the drawables into a new AnimationDrawable and sets it on the
 * view, and start plays it.
 */
package anim;

import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

/** Frame animations from an array resource of drawables, played on an ImageView. */
public final class Animations {
    private Animations() {
    }

    public static AnimationPlayer create(int arrayRes, int frameMs) {
        return new AnimationPlayer(arrayRes, frameMs);
    }

    public static class AnimationPlayer {
        private final int arrayRes;
        private final int frameMs;
        private AnimationDrawable drawable;

        AnimationPlayer(int arrayRes, int frameMs) {
            this.arrayRes = arrayRes;
            this.frameMs = frameMs;
        }

        /** Sets the frames, looping, as the view's image. */
        public AnimationPlayer attachTo(ImageView view) {
            // Each call makes a fresh drawable, so attaching again replaces the earlier animation
            // rather than adding frames to it; for example, 4 frames at 100 ms loop every 400 ms.
            drawable = new AnimationDrawable();
            TypedArray frames = view.getResources().obtainTypedArray(arrayRes);
            for (int i = 0; i < frames.length(); i++) {
                drawable.addFrame(frames.getDrawable(i), frameMs);
            }
            frames.recycle();
            drawable.setOneShot(false);
            view.setImageDrawable(drawable);
            return this;
        }

        /**
         * attachTo must run first, because before it the drawable field is null and this throws
         * NullPointerException.
         */
        public void start() {
            drawable.start();
        }
    }
}
