/*
 * Gson fills code and list from the response's Code and List keys. A response without a List key
 * keeps the empty list from the field initializer.
 */
package sgt.o8app.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** GetRecommGames.ashx read with Gson: the games recommended to this member. */
public class RecommGameData {
    @SerializedName("Code")
    private int code;
    @SerializedName("List")
    private List<RecommGame> list = new ArrayList<>();

    public static class RecommGame {
        @SerializedName("GameID")
        public int gameId;
        @SerializedName("GroupID")
        public int groupId;
        @SerializedName("ImageUrl")
        public String imageUrl;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<RecommGame> getList() {
        return list;
    }
}
