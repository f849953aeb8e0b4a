package sgt.utils.website.updator;

/**
 * Where a downloadable game module stands against the server's module list.
 */
public enum ModuleVersionState {
    /** The server's list has not been read yet. */
    verifying,
    /** The server's list does not offer the module. */
    unavailable,
    /** Offered, not installed. */
    noDownloads,
    /** Installed, but older than the list's version (or an update was forced). */
    needUpdate,
    /** A download of the module is running. */
    updating,
    /** Installed at the list's version. */
    newest
}
