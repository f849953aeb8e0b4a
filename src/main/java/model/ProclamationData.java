package model;

/** The proclamations ProclamationDialog lists: each with its date, text, picture and link. */
public class ProclamationData {
    public static class Item {
        public String title = "";
        public String date = "";
        public String message = "";
        public String imageUrl = "";
        public String linkUrl = "";
    }
}
