package protocol;

import com.android.volley.Request;

/** Where the AG game video check goes: a GET of the video check page on the API server (slot 1). */
public final class AgGameVideoUrlBuilder {
    public int getMethod() {
        return Request.Method.GET;
    }

    public int getServerIndex() {
        return 1;
    }

    public String getPath() {
        return "/MobileApp/AgGameVideoCheck.ashx";
    }
}
