package sgt.utils.website.model;

/**
 * One key of the app's model (GlobalModel's holders). A persistent entry keeps its value across
 * app starts and {@link ModelHelper#reset()}; the others live for the session.
 */
public final class DataEntry {
    final String name;
    final boolean persistent;

    DataEntry(String name, boolean persistent) {
        this.name = name;
        this.persistent = persistent;
    }

    @Override
    public String toString() {
        return name;
    }
}
