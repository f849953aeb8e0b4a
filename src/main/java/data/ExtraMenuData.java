package data;

/** The extra options a seat's menu offers besides joining (title and the web page each opens). */
public final class ExtraMenuData {
    private ExtraMenuData() {
    }

    public static class Item {
        public String title = "";
        public String url = "";
    }
}
