package sgt.utils.website.model;

import sgt.utils.website.WebsiteFacade;

/** Where the item pictures are: "<ItemID>.png" and its variants under the website's static files. */
public final class ImageUrls {
    private ImageUrls() {
    }

    /** Read after the environment lookup has filled the static files' slot (2). */
    public static final String baseUrl = WebsiteFacade.getInstance().getUrl(2) + "/Html/UploadFiles/Item/";
}
