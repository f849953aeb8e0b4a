/*
 * Turns the task-list reply into a TaskListResult. The top-level fields are read first, then one
 * TaskItem is built for each Tasks entry, and each entry's Channels strings are wrapped as Channel
 * objects. The caller owns the result and passes it in. parse only appends to its tasks list, so a
 * result reused across replies collects the tasks of each one.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetTaskList: the serial-number event's top-up tasks, their rewards, the member's progress and the channels counted. */
public final class GetTaskListData {
    private GetTaskListData() {
    }

    /** A top-up channel a task counts (e.g. MyCard). */
    public static class Channel {
        public String name = "";
    }

    public static class TaskItem {
        /** "單筆" (one top-up), "累積" (accumulated), "單筆群組" / "累積群組" (the group's). */
        public String type = "";
        public String description = "";
        public String iconUrl = "";
        public String completedIconUrl = "";
        public int completedCount;
        /** 0..1 of targetAmount reached, for accumulated tasks; progressText tells it. */
        public double progress;
        public String progressText = "";
        public long amount;
        public long targetAmount;
        public long groupAmount;
        /** 6: points (rewardCount is the amount); others: items (rewardCount is the count). */
        public int rewardType;
        public long rewardCount;
        public List<Channel> channels = new ArrayList<>();
    }

    public static class TaskListResult {
        public int code;
        public String message = "";
        public String eventUrl = "";
        public long remainingSeconds;
        public List<TaskItem> tasks = new ArrayList<>();
    }

    /**
     * Code is the only required key, and every other field falls back to 0, 0.0 or "" when absent.
     * A missing or non-array Tasks leaves tasks untouched, because the null check sits in the loop
     * condition.
     */
    public static void parse(JSONObject json, TaskListResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.eventUrl = json.optString("EventUrl");
        r.remainingSeconds = json.optLong("RemainingSeconds");
        JSONArray tasks = json.optJSONArray("Tasks");
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            // getJSONObject throws if an element is not an object. That aborts the parse partway,
            // with the earlier tasks already added to r.
            JSONObject t = tasks.getJSONObject(i);
            TaskItem item = new TaskItem();
            item.type = t.optString("Type");
            item.description = t.optString("Description");
            item.iconUrl = t.optString("IconUrl");
            item.completedIconUrl = t.optString("CompletedIconUrl");
            item.completedCount = t.optInt("CompletedCount");
            // The explicit 0 matters here, because optDouble without a fallback returns NaN for a
            // missing Progress.
            item.progress = t.optDouble("Progress", 0);
            item.progressText = t.optString("ProgressText");
            item.amount = t.optLong("Amount");
            item.targetAmount = t.optLong("TargetAmount");
            item.groupAmount = t.optLong("GroupAmount");
            item.rewardType = t.optInt("RewardType");
            item.rewardCount = t.optLong("RewardCount");
            JSONArray channels = t.optJSONArray("Channels");
            // Channels such as ["A", "B"] become two Channel objects named A and B, in that order.
            // A task without Channels keeps an empty list.
            for (int j = 0; channels != null && j < channels.length(); j++) {
                Channel channel = new Channel();
                channel.name = channels.getString(j);
                item.channels.add(channel);
            }
            r.tasks.add(item);
        }
    }
}
