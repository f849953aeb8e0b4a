/*
 * Reads sticker descriptions from sticker/stickerInfo.plist in a background task and counts each
 * sticker's image files in assets. It then preloads every image and icon into an ImageCache.
 * Static stickers have one numbered PNG per image; animated stickers have one folder per sub-name,
 * each holding a numbered frame sequence. Callers address stickers by list index, by grid row (8
 * images per row), or by a bracketed code built by getStickerCode and parsed back by the by-code
 * methods. init must run before any bitmap lookup, since those go through the single instance and
 * its cache, and the list stays empty until loading finishes.
 */
package sgt.o8app.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import cache.ImageCache;
import plist.PlistContentHandler;
import plist.PlistReader;
import app.util.Logger;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StickerManager {
    /**
     * The single instance, created by the first init call.
     */
    private static StickerManager instance;
    private final ImageCache imageCache;

    private static Context appContext;

    /**
     * Replaced as a whole once loading ends; all the static getters read whichever list is
     * current.
     */
    private static List<Sticker> stickers = new ArrayList<>();

    /**
     * The plist load starts at once, and results arrive later in onPostExecute.
     */
    private StickerManager(Context context) {
        appContext = context;
        imageCache = new ImageCache();
        new LoadStickersTask().execute();
    }

    /**
     * Only the first call has any effect; the context passed to later calls is ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new StickerManager(context);
        } else {
            Logger.debug("StickerManager has already been created.");
        }
    }

    /**
     * Returns the cached bitmap for an asset path, or decodes and caches it. A missing asset
     * prints the stack trace and returns null.
     */
    private Bitmap loadBitmap(String path) {
        if (imageCache.get(path) != null)
            return imageCache.get(path);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(appContext.getAssets().open(path));
            imageCache.putBitmap(path, bitmap);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sums the rowCounts of the stickers before index; with rowCounts 3, 2, 4, index 2 gives 5.
     */
    public static int getFrameStart(int index) {
        int size = 0;
        for (int i = 0; i < index; ++i) {
            size += stickers.get(i).rowCount;
        }
        return size;
    }

    /**
     * Returns the index of the sticker whose rows contain frameIndex, the index that getRowCount,
     * getFrameStart and getStickerCode take. With rowCounts 3, 2, 4, frameIndex 4 gives 1. If
     * frameIndex is past every sticker, the sticker count is returned.
     */
    public static int getGroupStart(int frameIndex) {
        int startFrameIndex = 0;
        int index = 0;
        for (Sticker sticker : stickers) {
            // Stops at the first sticker whose row range holds frameIndex; otherwise it moves the
            // start past this sticker's rows.
            if (frameIndex >= startFrameIndex && (frameIndex < startFrameIndex + sticker.rowCount)) {
                break;
            }
            startFrameIndex += sticker.rowCount;
            index++;
        }
        return index;
    }

    /**
     * Returns the image index, within its sticker, of cell (0 to 7) on frame frameIndex: each
     * earlier frame of the same sticker holds 8 images. With rowCounts 3, 2, frameIndex 4 and
     * cell 5 give 13.
     */
    public static int getImageIndex(int frameIndex, int cell) {
        return (frameIndex - getFrameStart(getGroupStart(frameIndex))) * 8 + cell;
    }

    /**
     * Largest rowCount of any sticker, or 0 while none are loaded.
     */
    public static int getMaxFrameCount() {
        int frameCount = 0;
        for (Sticker sticker : stickers) {
            if (sticker.rowCount > frameCount) {
                frameCount = sticker.rowCount;
            }
        }
        return frameCount;
    }

    /**
     * Strips the brackets and splits on '_'. The last piece minus 1 selects the sub-name, and the
     * second piece is the id to match. For example, [S_12_02] selects sub-name 1 of the first
     * animated sticker whose stickerId contains "12", and that sub-name's top frame is returned.
     */
    public static Bitmap getStickerBitmapByCode(String code) {
        code = code.substring(1, code.length() - 1);

        String[] codes = code.split("_");
        int imgIndex = Integer.parseInt(codes[codes.length - 1]) - 1;

        for (Sticker info : stickers) {
            if (info.type == Sticker.TYPE_ANIM) {
                // Matching is by substring: the first animated sticker whose stickerId contains
                // the piece wins.
                if (info.stickerId.indexOf(codes[1]) != -1) {
                    String path = String.format(Locale.US, "sticker/%s/%s/%s_%s_%04d.png",
                            info.name, info.subNames[imgIndex], info.name, info.subNames[imgIndex], info.topImages[imgIndex]);
                    return instance.loadBitmap(path);
                }
            }
        }
        return null;
    }

    /**
     * Builds a looping animation from frames 1 to frameCounts[groupIndex] of one sub-name folder,
     * each shown for 100 ms. Static stickers give null.
     */
    public static AnimationDrawable getAnimation(int index, int groupIndex) {
        Sticker info = stickers.get(index);
        if (info.type == Sticker.TYPE_ANIM) {
            AnimationDrawable drawable = new AnimationDrawable();
            drawable.setOneShot(false);

            for (int i = 0; i < info.frameCounts[groupIndex]; i++) {
                String path = String.format(Locale.US, "sticker/%s/%s/%s_%s_%04d.png",
                        info.name, info.subNames[groupIndex], info.name, info.subNames[groupIndex], i + 1);
                Bitmap bitmap = instance.loadBitmap(path);
                drawable.addFrame(new BitmapDrawable(appContext.getResources(), bitmap), 100);
            }
            return drawable;
        } else {
            return null;
        }
    }

    /**
     * Parses the code the same way as getStickerBitmapByCode. index counts every sticker, static
     * ones included, so it stays a valid list position for getAnimation.
     */
    public static AnimationDrawable getAnimationByCode(String code) {
        code = code.substring(1, code.length() - 1);

        String[] codes = code.split("_");
        int imgIndex = Integer.parseInt(codes[codes.length - 1]) - 1;

        int index = 0;
        for (Sticker info : stickers) {
            if (info.type == Sticker.TYPE_ANIM) {
                if (info.stickerId.indexOf(codes[1]) != -1) {
                    return getAnimation(index, imgIndex);
                }
            }
            index += 1;
        }
        return null;
    }

    /**
     * The icon file name is set during loading as sticker_icon_<name>.png.
     */
    public static Bitmap getIcon(int index) {
        Sticker info = stickers.get(index);
        String path = String.format("sticker/icon/%s", info.iconFile);
        return instance.loadBitmap(path);
    }

    /**
     * For static stickers, imgIndex 0 maps to file _0001. For animated stickers, imgIndex selects
     * a sub-name, and that sub-name's top frame is shown.
     */
    public static Bitmap getStickerImage(int index, int imgIndex) {
        Sticker info = stickers.get(index);
        if (info.type == Sticker.TYPE_STATIC) {
            String path = String.format(Locale.US, "sticker/%s/%s_%04d.png",
                    info.name, info.name, imgIndex + 1);
            return instance.loadBitmap(path);
        } else {
            String path = String.format(Locale.US, "sticker/%s/%s/%s_%s_%04d.png",
                    info.name, info.subNames[imgIndex], info.name, info.subNames[imgIndex], info.topImages[imgIndex]);
            return instance.loadBitmap(path);
        }
    }

    /**
     * Both forms are 1-based, with 4 digits for static stickers and 2 for animated ones; imgIndex
     * 2 gives [id_0003] or [id_03].
     */
    public static String getStickerCode(int index, int imgIndex) {
        Sticker info = stickers.get(index);
        if (info.type == Sticker.TYPE_STATIC) {
            return String.format(Locale.US, "[%s_%04d]", info.stickerId, imgIndex + 1);
        } else {
            return String.format(Locale.US, "[%s_%02d]", info.stickerId, imgIndex + 1);
        }
    }

    public static Bitmap getStaticStickerBitmap(String code) {
        code = code.substring(1, code.length() - 1);

        String[] codes = code.split("_");
        // The parsed number is used directly as the 1-based file number, while the animated
        // lookups subtract 1 to get an array index.
        int index = Integer.parseInt(codes[codes.length - 1]);

        for (Sticker info : stickers) {
            if (info.type == Sticker.TYPE_STATIC) {
                if (info.stickerId.indexOf(codes[1]) != -1) {
                    String path = String.format(Locale.US, "sticker/%s/%s_%04d.png", info.name, info.name, index);
                    return instance.loadBitmap(path);
                }
            }
        }
        return null;
    }

    /**
     * True when the text inside the brackets starts with S or s. A code of two characters or fewer
     * throws.
     */
    public static boolean isSpecialCode(String code) {
        // 去掉開頭結尾的中括號
        code = code.substring(1, code.length() - 1);
        return code.charAt(0) == 'S' || code.charAt(0) == 's';
    }

    /**
     * Unlike loadBitmap, this always decodes and overwrites any cached entry.
     */
    private void preloadFile(String path) {
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(appContext.getAssets().open(path));
            imageCache.putBitmap(path, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class LoadStickersTask extends AsyncTask<String, Void, List<Sticker>> {

        @Override
        protected List<Sticker> doInBackground(String... params) {
            List<Sticker> list = new ArrayList<>();

            PlistReader parser = new PlistReader();
            PlistContentHandler handler = new PlistContentHandler();
            parser.setHandler(handler);

            try {
                // Parse failures are only printed, and the handler's result is read anyway; a null
                // result leaves the list empty.
                InputStream stream = appContext.getAssets().open("sticker/stickerInfo.plist");
                parser.parse(stream);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            PList rootDict = handler.getResult();
            if (rootDict != null) {
                Array array = (Array) rootDict.getRootElement();
                for (int i = 0, len = array.size(); i < len; ++i) {
                    Dict temp = (Dict) array.get(i);
                    Sticker info = new Sticker();
                    info.name = temp.getConfiguration("name").getValue();
                    info.type = temp.getConfigurationInteger("type").getValue();
                    info.stickerId = temp.getConfiguration("stickerId").getValue();
                    try {
                        // Counts the entries in the sticker's asset folder; for animated stickers
                        // those entries are the sub-name folders. PreloadTask relies on this count
                        // matching the number of sub-names.
                        info.imageCount = appContext.getAssets().list("sticker/" + info.name).length;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Rounds up to whole rows of 8: 17 images give 2 + 1 = 3 rows.
                    info.rowCount = (info.imageCount / 8) + (info.imageCount % 8 > 0 ? 1 : 0);
                    if (info.type == Sticker.TYPE_ANIM) {
                        Map<String, PListObject> subNames = ((Dict) temp.getConfigurationObject("subNames")).getConfigMap();
                        info.subNames = new String[subNames.size()];
                        info.frameCounts = new int[subNames.size()];
                        for (int j = 0; j < info.subNames.length; ++j) {
                            // Sub-names are keyed "1", "2" and so on in the plist, and each is
                            // stored at its key minus 1.
                            info.subNames[j] = ((com.longevitysoft.android.xml.plist.domain.String) subNames.get(String.valueOf(j + 1))).getValue();
                            try {
                                info.frameCounts[j] = appContext.getAssets().list("sticker/" + info.name + "/" + info.subNames[j]).length;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        Map<String, PListObject> topImages = ((Dict) temp.getConfigurationObject("topImages")).getConfigMap();
                        info.topImages = new int[info.subNames.length];
                        for (int j = 0; j < info.topImages.length; ++j) {
                            // topImages is keyed by sub-name; a sub-name with no entry uses frame
                            // 1.
                            PListObject imageInfo = topImages.get(info.subNames[j]);
                            if (imageInfo != null) {
                                info.topImages[j] = ((com.longevitysoft.android.xml.plist.domain.Integer) imageInfo).getValue();
                            } else {
                                info.topImages[j] = 1;
                            }
                        }
                    }
                    info.iconFile = String.format("sticker_icon_%s.png", info.name);

                    // Stickers with no asset files are dropped, including those whose folder
                    // listing failed and left imageCount at 0.
                    if (info.imageCount > 0) {
                        list.add(info);
                    }
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Sticker> stickerList) {
            synchronized (stickers) {
                // The whole list is swapped in by one assignment, so readers see either the old
                // list or the loaded one.
                stickers = stickerList;
            }
            // Preloading starts only after the swap, because PreloadTask iterates the static list.
            new PreloadTask().execute();
        }
    }

    private class PreloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String path;
            // For each sticker this loads files 1 to imageCount if it is static, or every frame of
            // each sub-name if it is animated, plus the sticker's icon.
            for (Sticker sticker : stickers) {
                for (int i = 0; i < sticker.imageCount; ++i) {
                    if (sticker.type == Sticker.TYPE_STATIC) {
                        path = String.format(Locale.US, "sticker/%s/%s_%04d.png", sticker.name, sticker.name, i + 1);
                        preloadFile(path);
                    } else {
                        for (int j = 0; j < sticker.frameCounts[i]; ++j) {
                            path = String.format(Locale.US, "sticker/%s/%s/%s_%s_%04d.png",
                                    sticker.name, sticker.subNames[i], sticker.name, sticker.subNames[i], j + 1);
                            preloadFile(path);
                        }
                    }
                }
                path = String.format("sticker/icon/%s", sticker.iconFile);
                preloadFile(path);
            }
            return null;
        }
    }

    /**
     * These index-based getters throw for any index outside 0 to getStickerCount() - 1.
     */
    public static int getImageCount(int index) {
        return stickers.get(index).imageCount;
    }

    public static int getRowCount(int index) {
        return stickers.get(index).rowCount;
    }

    public static int getType(int index) {
        return stickers.get(index).type;
    }

    public static int getStickerCount() {
        return stickers.size();
    }

    /**
     * A holder filled by LoadStickersTask. Type 1 is static and 2 is animated. subNames,
     * frameCounts and topImages are set only for animated stickers and run in parallel by sub-name
     * order.
     */
    public final class Sticker {
        private static final int TYPE_STATIC = 1;
        private static final int TYPE_ANIM = 2;

        String stickerId;
        String name;
        String[] subNames;
        int[] frameCounts;
        int[] topImages;
        int type;
        int imageCount;
        int rowCount;
        String iconFile;
    }
}
