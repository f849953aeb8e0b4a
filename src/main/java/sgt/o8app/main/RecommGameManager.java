package sgt.o8app.main;

import sgt.o8app.entity.RecommGameData;

/** Holds the recommended games the initialization fetched, for the lobby to show. */
public class RecommGameManager {
    private static final RecommGameManager INSTANCE = new RecommGameManager();
    private RecommGameData recommData;

    public static RecommGameManager getInstance() {
        return INSTANCE;
    }

    public void setRecommData(RecommGameData data) {
        recommData = data;
    }

    public RecommGameData getRecommData() {
        return recommData;
    }
}
