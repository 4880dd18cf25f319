/*
 * Turns the config service's XML reply into a flat string map. The root element must be "result".
 * Each child of an "endpoints" element becomes a name-to-text entry. Under "apis", the highest
 * "api" version inside the supported range is chosen, and its sign-in URL is stored under
 * "external_signin" with its version under "external_signin_version". IO and pull-parser failures
 * are wrapped in ConfigParserException, and the input stream is closed on every path.
 */
package pl.welnelix.gdynia.android.configuration;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.welnelix.gdynia.android.configuration.exceptions.ConfigParserException;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.utils.BaseXmlParser;
import pl.welnelix.gdynia.android.utils.UriUtils;

/**
* Parses the result from the config service.
*/
// package private
@Singleton
class ConfigXmlParser extends BaseXmlParser{

    // Supported API version range
    private int _minimumSupportedApiVersion = 1;
    /**
     * The supported range is inclusive at both ends, 1 to 2. Versions outside it are skipped in
     * parseApis.
     */
    private int _maximumSupportedApiVersion = 2;

    @Inject
    public ConfigXmlParser() {
    }

    /**
     * Results from each section are merged with putAll. If a later section has the same key as an
     * earlier one, the later value wins.
     */
    public Map<String, String> parseViewerRoles(InputStream is) throws ConfigParserException {

        Map<String, String> endpoints = new HashMap<>();

        try {
            XmlPullParser parser = createParser(is);
            // nextTag moves past the prolog and whitespace to the root element. require then
            // throws, and this method wraps that as ConfigParserException, unless the root is
            // "result".
            parser.nextTag();

            parser.require(XmlPullParser.START_TAG, null, "result");
            // The loop ends at the root's END_TAG. Each child handler must consume everything up
            // to its own end tag, or the loop would stop early. Text events between children are
            // ignored.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("apis")) {
                        endpoints.putAll(parseApis(parser));
                    } else if (name.equals("endpoints")) {
                        endpoints.putAll(parseEndpoints(parser));
                    } else {
                        // An unknown section is logged but does not fail the parse.
                        DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name);
                        skipTag(parser);
                    }
                }
            }

        } catch (IOException ex) {
            throw new ConfigParserException(ex);
        } catch (XmlPullParserException ex) {
            throw new ConfigParserException(ex);
        } finally {
            try {
                // Errors from close are swallowed so they cannot replace the parse result or the
                // exception already being thrown.
                if (is != null) { is.close(); }
            } catch (Exception ex) { /* Intentionally Blank */ }
        }

        return endpoints;
    }

    // "endpoints"
    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {

        Map<String, String> endpoints = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        // Each child's element name becomes the key. For example,
        // <endpoints><store>x</store></endpoints> gives "store" → "x". If a name repeats, the last
        // value is kept.
        while (parser.next() != XmlPullParser.END_TAG) {

            int eventTag = parser.getEventType();

            if (eventTag == XmlPullParser.START_TAG) {
                String key = parser.getName();
                String value = readXmlTextNoFail(parser);

                endpoints.put(key, value);
            }
        }

        return endpoints;
    }

    // "apis"
    private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException {

        Map<String, String> endpoints = new HashMap<>();
        // The chosen version starts at 0, so the first api with a version of at least 1 can be
        // chosen.
        int currentApiVersion = 0;
        String externalSignInName = null;
        String keyServiceAuthUrl = "external_signin";
        String keyServiceVersion = "external_signin_version";


        parser.require(XmlPullParser.START_TAG, null, "apis");
        while (parser.next() != XmlPullParser.END_TAG) {

            int eventTag = parser.getEventType();

            if (eventTag == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("api")) {
                    // The value -1 remains when the version attribute is missing or not numeric.
                    // Integer.parseInt(null) also throws NumberFormatException. Since -1 is below
                    // the minimum, such an api is always skipped.
                    int nAPIVersion = -1;
                    final String version = parser.getAttributeValue(null, "version");
                    try {
                        nAPIVersion = Integer.parseInt(version);
                    }
                    catch (NumberFormatException exc) {
                        DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", version);
                    }

                    // make sure the version is not below the supported minimum
                    if (_minimumSupportedApiVersion > nAPIVersion) {
                        DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", version);
                        skipTag(parser);
                    } else {

                        // if this api version is greater than the one we have evaluated 
                        // and is within the max version range then lets take that one
                        if (nAPIVersion > currentApiVersion && nAPIVersion <= _maximumSupportedApiVersion) {
                            externalSignInName = parseApi(parser);
                            currentApiVersion = nAPIVersion;
                        } else {
                            // skip this entire tag because this section wasn't used.
                            skipTag(parser);
                        }
                    }
                } else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", name);
                    skipTag(parser);
                }
            }
        }

        // make sure we have an external sign in url before adding it to the map
        if (!Strings.isNullOrEmpty(externalSignInName)) {
            endpoints.put(keyServiceAuthUrl, externalSignInName);
            // The version is stored as a decimal string, for example "2".
            endpoints.put(keyServiceVersion, Integer.toString(currentApiVersion));
        } else {
            DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
        }

        return endpoints;
    }

    private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {

        // All three values start as null. Unknown child elements are skipped and do not reset
        // them.
        String serviceHost = null;
        String servicePath = null;
        String serviceAuthUrl = null;

        parser.require(XmlPullParser.START_TAG, null, "api");
        while (parser.next() != XmlPullParser.END_TAG) {

            int eventTag = parser.getEventType();

            if (eventTag == XmlPullParser.START_TAG) {
                String name = parser.getName();

                if (name.equals("serviceHost")) {
                    serviceHost = readXmlTextNoFail(parser);
                }
                else if (name.equals("servicePath")) {
                    servicePath = readXmlTextNoFail(parser);
                }
                else if (name.equals("serviceAuthURL")) {
                    serviceAuthUrl = readXmlTextNoFail(parser);
                } else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", name);
                    skipTag(parser);
                }
            }
        }

        // only use the authUrl if its defined, otherwise we'll use the serviceHost path
        if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost)) {
            serviceAuthUrl = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
        }

        return serviceAuthUrl;
    }
}
