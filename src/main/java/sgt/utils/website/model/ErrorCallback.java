package sgt.utils.website.model;

import java.util.Map;

/** Told of the errors the model layer meets, with the data to debug them. */
public interface ErrorCallback {
    void onError(Exception e, Map<String, String> debugData);
}
