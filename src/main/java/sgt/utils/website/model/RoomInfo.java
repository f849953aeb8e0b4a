package sgt.utils.website.model;

import java.util.ArrayList;
import java.util.List;

/** A chat room as GetRoomInfo returns it. */
public class RoomInfo {
    public String id = "";
    public String name = "";
    public String subject = "";
    public String avatarUrl = "";
    public List<String> memberIds = new ArrayList<>();
}
