package com.more.laozi;

import android.app.Application;
import android.graphics.Typeface;

/**
 * The application. Holds the tag of the page in front, which the base screens compare on create to
 * catch a page created twice, and the typefaces ViewScaler applies to scaled text.
 */
public class MyApp extends Application {
    private static String currentPageTag = "";

    public static String getCurrentPageTag() {
        return currentPageTag;
    }

    public static void setCurrentPageTag(String pageTag) {
        currentPageTag = pageTag;
    }

    /** The app's typeface in the given Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC). */
    public static Typeface getTypeface(int style) {
        return Typeface.defaultFromStyle(style);
    }
}
