// Stand-in for the longevitysoft plist parser's value base (not served by any registry): any value
// read from a plist.
package com.longevitysoft.android.xml.plist.domain;

public abstract class PListObject {
}
