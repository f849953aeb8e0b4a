package sgt.o8app.main;

import app.util2.AppUtils;
import sgt.utils.website.WebsiteFacade;

/** Starts the lobby's store connection (AppUtils' billing client) and ends it with the lobby. */
public final class SdkHelper {
    private SdkHelper() {
    }

    public static void init() {
        AppUtils.init(WebsiteFacade.getInstance().getContext());
    }

    public static void release() {
        AppUtils.release();
    }
}
