// Stand-in for the longevitysoft plist parser (not served by any registry): reads a plist XML
// stream with SAX into the handler set on it.
package plist;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class PlistReader {
    private PlistContentHandler handler;

    public void setHandler(PlistContentHandler handler) {
        this.handler = handler;
    }

    /** @throws IllegalStateException when no handler is set or the stream is no well-formed XML */
    public void parse(InputStream stream) throws IOException {
        if (handler == null) {
            throw new IllegalStateException("no handler set");
        }
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IllegalStateException("cannot parse the plist", e);
        }
    }
}
