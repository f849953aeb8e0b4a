package sgt.utils.website.model;

/** A public chat room (real-time channel) as the chat server lists it. */
public class ChannelInfo {
    public String roomJid = "";
    public String name = "";
    public int currentCount = 0;
    /** 0 when the server tells no limit. */
    public int maxCount = 0;
}
