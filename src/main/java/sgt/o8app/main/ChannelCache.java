package sgt.o8app.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The real-time chat channel names the lobby loaded (ChannelListRequest); cleared at logout. */
public final class ChannelCache {
    private static final List<String> names = new ArrayList<>();

    private ChannelCache() {
    }

    public static synchronized void clear() {
        names.clear();
    }

    public static synchronized void addAll(List<String> list) {
        names.addAll(list);
    }

    public static synchronized List<String> getNames() {
        return Collections.unmodifiableList(new ArrayList<>(names));
    }
}
