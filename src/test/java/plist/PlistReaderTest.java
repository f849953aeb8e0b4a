package plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PlistReaderTest {

    @Test
    public void readsTheStickerListShape() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><array>"
                + "<dict><key>name</key><string>cat</string><key>type</key><integer>2</integer>"
                + "<key>subNames</key><dict><key>1</key><string>wave</string><key>2</key><string>jump</string></dict>"
                + "<key>topImages</key><dict><key>jump</key><integer>3</integer></dict>"
                + "<key>hidden</key><true/></dict>"
                + "<dict><key>name</key><string>dog</string></dict>"
                + "</array></plist>";
        PlistReader reader = new PlistReader();
        PlistContentHandler handler = new PlistContentHandler();
        reader.setHandler(handler);
        reader.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        Array stickers = (Array) handler.getResult().getRootElement();
        assertEquals(2, stickers.size());
        Dict cat = (Dict) stickers.get(0);
        assertEquals("cat", cat.getConfiguration("name").getValue());
        assertEquals(2, cat.getConfigurationInteger("type").getValue());
        Dict subNames = (Dict) cat.getConfigurationObject("subNames");
        assertEquals(java.util.List.of("1", "2"), new java.util.ArrayList<>(subNames.getConfigMap().keySet()));
        assertEquals(3, ((com.longevitysoft.android.xml.plist.domain.Integer)
                ((Dict) cat.getConfigurationObject("topImages")).getConfigMap().get("jump")).getValue());
        assertNull(cat.getConfigurationObject("hidden"));
        assertEquals("dog", ((Dict) stickers.get(1)).getConfiguration("name").getValue());
    }
}
