package sgt.utils.website.model;

import sgt.utils.website.WebsiteFacade;

/** Where the item pictures and the lobby's tool bar background are, under the website's static files. */
public final class ImageUrls {
    public static final ImageUrls INSTANCE = new ImageUrls();

    private ImageUrls() {
    }

    public String getToolBarBackgroundUrl() {
        return WebsiteFacade.getInstance().getUrl(2) + "/Html/UploadFiles/MiscData/ToolBarBackground.png";
    }

    /** Read after the environment lookup has filled the static files' slot (2). */
    public static final String baseUrl = WebsiteFacade.getInstance().getUrl(2) + "/Html/UploadFiles/Item/";
}
