// Stand-in for the longevitysoft plist parser's <integer> (not served by any registry).
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject {
    private final int value;

    public Integer(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
