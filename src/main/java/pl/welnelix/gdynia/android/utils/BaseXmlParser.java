/*
 * Shared helpers for pull-parsing XML streams and turning element text into values. Subclasses
 * call createParser, then read helpers that start on an element's START_TAG and, for plain text
 * elements, finish on its END_TAG. skipTag discards an unwanted element together with its
 * children. The convert methods map missing text (null) to a default, and parseDateString reads
 * ISO-8601-style timestamps through one shared, locked SimpleDateFormat.
 */
package pl.welnelix.gdynia.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {

    /**
     * SimpleDateFormat cannot read "Z" or "+01:00" as an offset. This parser rewrites "…Z" to
     * "…GMT" and "+01:00" to "+0100" before parsing. SimpleDateFormat is not thread-safe, so
     * parses of this shared instance take turns (parseDateString).
     */
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
        @Override
        public Date parse(String string, ParsePosition position) {
            // Example: "...T10:00:00Z" is parsed as "...T10:00:00GMT", which the Z pattern letter
            // accepts.
            if (string.endsWith("Z")) {
                return super.parse(string.substring(0, string.length() - 1) + "GMT", position);
            } else {
                // The lookahead drops only a colon followed by exactly two digits at the end, so
                // "+01:00" becomes "+0100" while the time's colons stay; a string with no such
                // offset passes unchanged.
                return super.parse(string.replaceFirst(":(?=[0-9]{2}$)", ""), position);
            }
        }
    };

    protected static XmlPullParser createParser(InputStream xmlStream) throws XmlPullParserException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();

        // With namespaces off, getName returns the raw tag name, prefix included, which is what
        // the name comparisons below match against.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(xmlStream, null);

        return parser;
    }

    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = null;

        // For <a/> or <a></a>, next yields END_TAG, so the result is null and the parser already
        // sits on the end tag; with text, nextTag moves on to the closing tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = readXmlText(parser);
        return (text == null) ? "" : text;
    }

    /**
     * Missing text becomes 0, but non-numeric text throws NumberFormatException.
     */
    protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException {
        return convertToInt(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws XmlPullParserException,
            IOException {
        return convertToBoolean(readXmlText(parser), defaultValue);
    }

    /** Reads the texts of the children named itemName; other children are skipped. */
    protected static ArrayList<String> readTextList(XmlPullParser parser, String itemName) throws XmlPullParserException, IOException {
        ArrayList<String> list = new ArrayList<String>();
        // The loop stops at the parent's closing tag, because each child is consumed through its
        // own END_TAG. Example: <l><item>a</item><x/><item/></l> with itemName "item" gives ["a",
        // ""].
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(itemName)) {
                list.add(readXmlTextNoFail(parser));
            } else {
                skipTag(parser);
            }
        }
        return list;
    }

    /** Reads &lt;entry key="..."&gt;text&lt;/entry&gt; children into a map; entries without a key are dropped. */
    protected static HashMap<String, String> readEntries(XmlPullParser parser) throws XmlPullParserException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("entry")) {
                // The key is read while still on START_TAG, since attributes are gone once
                // readXmlTextNoFail advances; a repeated key overwrites the earlier value.
                String key = parser.getAttributeValue(null, "key");
                String value = readXmlTextNoFail(parser);
                if (key != null) {
                    map.put(key, value);
                }
            } else {
                skipTag(parser);
            }
        }
        return map;
    }

    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at 1 for the open START_TAG. Example: <a><b/></a> goes START b to 2, END b to 1,
        // END a to 0, leaving the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    --depth;
                    break;
                case XmlPullParser.START_TAG:
                    ++depth;
                    break;
            }
        }
    }

    public static long convertToLong(String value, long defaultValue) {
        return (value != null) ? Long.parseLong(value) : defaultValue;
    }

    public static int convertToInt(String value, int defaultValue) {
        return (value != null) ? Integer.parseInt(value) : defaultValue;
    }

    public static int convertToInt(String value) {
        return convertToInt(value, 0);
    }

    public static boolean convertToBoolean(String value) {
        return convertToBoolean(value, false);
    }

    public static boolean convertToBoolean(String value, boolean defaultValue) {
        // Only the exact lowercase "true" is true; "TRUE" or "1" give false, not the default.
        return (value != null) ? (value.equals("true")) : defaultValue;
    }

    public static Date parseDateString(String timeString) throws ParseException {
        // Null or empty input returns null without parsing; other malformed text throws
        // ParseException.
        if (timeString == null || timeString.isEmpty()) {
            return null;
        }
        synchronized (_dateParser) {
            return _dateParser.parse(timeString);
        }
    }

}
