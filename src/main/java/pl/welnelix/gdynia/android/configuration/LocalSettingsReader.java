package pl.welnelix.gdynia.android.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.utils.BaseXmlParser;

/**
 * Responsible for obtaining and decoding app defined configuration settings from a local resource.
 */
@Singleton
class LocalSettingsReader {
  private Context _context;

  @Inject
  public LocalSettingsReader(Context context) {
    _context = context;
  }

  /**
   * Returns a new map on each call. A missing resource gives an empty map. A parse failure keeps
   * whatever was stored before it, since the map is filled while parsing.
   */
  public Map<String, Object> getSettings() {
    Map<String, Object> outputSettings = new HashMap<>();
    try {
        AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(
                R.raw.application_settings), outputSettings);
    } catch (Resources.NotFoundException nfe) {
      DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", nfe);
    } catch (XmlPullParserException pex) {
      DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", pex);
    } catch (IOException ioe) {
      DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", ioe);
    }
    return outputSettings;
  }


  /**
   * Utility class used for parsing our application settings XML.
   */
  private static class AppSettingsXmlParser extends BaseXmlParser {
    /**
     * Parses the application-settings.xml defined in the resources for the specified application variant
     * @param inputStream the Application Settings raw XML input stream
     * @param outputSettings map to place the settings into.
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws IOException
     */
    public static void parseAppSettingsXml(InputStream inputStream, Map<String, Object> outputSettings) throws XmlPullParserException, IOException {
        XmlPullParser parser = createParser(inputStream);
        // Moves to the root start tag; the loop then walks the root's children and stops at the
        // root's end tag.
        parser.nextTag();
        try {
            int tagType = parser.getEventType();
            while (tagType != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    // A Settings tag is stepped into. Of its children only Android is read, and
                    // the rest are skipped.
                    if (!"Settings".equals(tagName)) {
                        if ("Android".equals(tagName)) {
                            processAndroidTag(parser, outputSettings);
                        } else {
                            skipTag(parser);
                        }
                    }
                }
                tagType = parser.next();
            }
        } finally {
            // The stream is closed even when parsing throws; the exception still reaches
            // getSettings.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    /* Intentionally Blank */
                }
            }
        }
    }

    /**
     * Processes the "Settings/Android" tag in the application-settings.xml
     *
     * @param parser currently positioned at the "Android" tag.
     * @param outputSettings map to place the settings into.
     */
    private static void processAndroidTag(XmlPullParser parser, Map<String, Object> outputSettings) throws XmlPullParserException, IOException {
      // Steps off the Android start tag so processSubTag begins at its first child and ends on
      // Android's end tag.
      parser.next();
      processSubTag(parser, outputSettings, "");
    }

    /**
     * Processes a settings sub-tags in the application-settings.xml. At initial entry this should
     * be called while parser is positioned at a tag which we know means a sub setting is contained within
     * Since tags can both have custom tags (in which processSubTag is called recursively) or just have a value (in which we set the value in the map)
     * @param parser currently positioned at a "tag"
     * @param outputSettings map to place all the settings into.
     * @param name the currently built name of our key in the output settings.
     */
    private static void processSubTag(XmlPullParser parser, Map<String, Object> outputSettings, String name) throws XmlPullParserException, IOException {
      int tagType = parser.getEventType();
      while (tagType != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String tagName = parser.getName();
          // Attributes are read here because they are only available while the parser is on the
          // start tag, before its text is consumed.
          if (name.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
            processRenditionTag(parser, outputSettings);
          }
          String value = readXmlTextNoFail(parser).trim();
          // The last of GooglePlay, Amazon or Samsung seen under Marketplace is stored under the
          // plain key "Marketplace".
          if (name.startsWith("Marketplace") && (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung")))
            outputSettings.put("Marketplace", tagName);
          // Text is trimmed, so whitespace-only tags count as containers. Example: Sub holding "v"
          // inside Group under Android is stored as "Group/Sub" = "v".
          if (!Strings.isNullOrEmpty(value))
            outputSettings.put(name + tagName, value);
          else
            processSubTag(parser, outputSettings, name + tagName + "/");
        }
        tagType = parser.next();
      }
    }

    /**
     * Processes the SupportedRenditions tag in the application-settings.xml.
     *
     * @param parser The parser which is currently positioned directly before the Rendition tag.
     * @param outputSettings map to place all the settings into.
     */
    private static void processRenditionTag(XmlPullParser parser, Map<String, Object> outputSettings) {
      // Pull out the short/long edge
      String sShortEdge = parser.getAttributeValue(null, "ShortEdge");
      String sLongEdge = parser.getAttributeValue(null, "LongEdge");


      // Renditions missing either attribute, or with a non-integer one, are ignored without a log
      // entry.
      if ((sShortEdge != null) && (sLongEdge != null)) {
        Integer nShortEdge = Ints.tryParse(sShortEdge);
        Integer nLongEdge = Ints.tryParse(sLongEdge);

        if ((nShortEdge != null) && (nLongEdge != null)) {
          @SuppressWarnings("unchecked")
          Collection<TargetDimension> list = (Collection<TargetDimension>) outputSettings.get("SupportedRenditions");
          // The list is created on the first valid rendition, so the key is absent when there are
          // none. This key holds a collection, not a string.
          if (list == null) {
            list = new ArrayList<>();
            outputSettings.put("SupportedRenditions", list);
          }
          try {
            // The long edge comes first in the constructor. A rejected pair is logged and dropped
            // without stopping the parse.
            list.add(new TargetDimension(nLongEdge, nShortEdge));
          } catch (IllegalArgumentException iae) {
            DpsLog.e(DpsLogCategory.SETTINGS, iae);
          }
        }
      }
    }
  }

}
