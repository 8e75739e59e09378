/*
 * Flattens a small XML document into a map from element name to trimmed text with a pull parser.
 */
package unnamed;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/**
 * Reads the update file: each leaf element's name maps to its text (version, name, url, details).
 */
public class VersionXmlParser {

    public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");
        String name = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (eventType == XmlPullParser.TEXT && name != null) {
                // A name repeated in the document keeps its last text, and a parent whose first
                // child follows whitespace maps to an empty string.
                hashMap.put(name, parser.getText().trim());
            } else if (eventType == XmlPullParser.END_TAG) {
                // Clearing name here keeps text after a child's end tag from being filed under
                // that child.
                name = null;
            }
            eventType = parser.next();
        }
        return hashMap;
    }
}
