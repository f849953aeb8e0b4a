package sgt.utils.website.updator;

/**
 * Told how a module download goes. Called on the download thread.
 */
public interface ModuleUpdateListener {
    void onUpdateStart(String id);

    void onUpdateProgress(String id, int percent);

    void onUpdateComplete(String id);

    void onUpdateError(String id, int errorCode);
}
