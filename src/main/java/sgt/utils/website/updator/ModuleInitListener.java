package sgt.utils.website.updator;

/**
 * Told when the updater has read the server's module list (the version check).
 */
public interface ModuleInitListener {
    void onComplete();

    void onException();
}
