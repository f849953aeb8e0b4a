package sgt.utils.website.model;

/** Whether the live video is open, from the website's video-live notification. */
public class VideoLiveState {
    public int openState;
}
