// Stand-in for the longevitysoft plist parser's SAX handler (not served by any registry): builds
// the PList from <dict>, <array>, <key>, <string> and <integer> elements; a value of any other
// kind is left out together with its key.
package plist;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.Deque;

public class PlistContentHandler extends DefaultHandler {
    private final Deque<PListObject> open = new ArrayDeque<>();
    private final Deque<String> keys = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();
    private PList result;

    /** The parsed plist, or null before a whole document was read. */
    public PList getResult() {
        return result;
    }

    @Override
    public void startDocument() {
        open.clear();
        keys.clear();
        result = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if ("dict".equals(qName)) {
            open.push(new Dict());
        } else if ("array".equals(qName)) {
            open.push(new Array());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        switch (qName) {
            case "key":
                keys.push(text.toString());
                break;
            case "string":
                add(new com.longevitysoft.android.xml.plist.domain.String(text.toString()));
                break;
            case "integer":
                add(new com.longevitysoft.android.xml.plist.domain.Integer(Integer.parseInt(text.toString().trim())));
                break;
            case "dict":
            case "array":
                add(open.pop());
                break;
            case "plist":
                break;
            default:
                if (open.peek() instanceof Dict && !keys.isEmpty()) {
                    keys.pop();
                }
                break;
        }
        text.setLength(0);
    }

    private void add(PListObject value) {
        PListObject parent = open.peek();
        if (parent instanceof Dict) {
            ((Dict) parent).getConfigMap().put(keys.pop(), value);
        } else if (parent instanceof Array) {
            ((Array) parent).add(value);
        } else {
            result = new PList(value);
        }
    }
}
