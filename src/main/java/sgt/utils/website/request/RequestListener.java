package sgt.utils.website.request;

/** A request's listener with no calls of its own (SelectFriendActivity holds one). */
public interface RequestListener {
}
