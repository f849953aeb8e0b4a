package data;

/** Feature switches sent by the website: each a name and a value (1 = on), read by FlagManager. */
public final class FlagModel {
    private FlagModel() {
    }

    public static class FlagItem {
        public String name = "";
        public int value;
    }
}
