package sgt.utils.website.model;

/** A gift (bag item kind) the gift requests filter on: activity, code and sub type. */
public class Gift {
    public int actId = 0;
    public String code = "";
    public int subType = 0;
}
