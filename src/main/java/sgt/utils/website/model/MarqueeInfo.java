package sgt.utils.website.model;

/** One marquee line as MarqueeManager formats it from a pushed marquee item. */
public class MarqueeInfo {
    public String id = "";
    public String type = "";
    public String gameId = "";
    public String subId = "";
    public long amount = 0;
    public long time = 0;
    public String color = "#FFFFFF";
    public String content = "";
    public boolean battleGamePlayedOver = false;
}
