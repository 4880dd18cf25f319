/*
 * Builds the XML sign-in body and reads the sign-in reply for the direct entitlement service. On
 * the request side, both credentials are escaped before being formatted into a fixed template. On
 * the reply side, the result attributes and the auth token are pulled into a
 * DirectEntitlementResponse, and the stream is closed on every path. Parser creation and the text
 * and skip helpers come from BaseXmlParser.
 */
package pl.welnelix.gdynia.android.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.welnelix.gdynia.android.utils.BaseXmlParser;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser {


	@Inject
	DirectEntitlementParser() { }

	/**
	 * Builds the version 2 sign-in body. A null username or password becomes an empty element.
	 * Both values are escaped as XML element content, so "a&b" is sent as "a&amp;b" and cannot
	 * break the markup.
	 */
	public String createCredentialsPayload(String username, String password) throws DirectEntitlementParserException {
		final Escaper escaper = XmlEscapers.xmlContentEscaper();
		String escapedUsername = escaper.escape(username == null ? "" : username);
		String escapedPassword = escaper.escape(password == null ? "" : password);
		// A null Locale tells String.format to apply no localization. Only %s is used, so the
		// escaped text is inserted as it is.
		String credentialsPayload = String.format((Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", escapedUsername, escapedPassword);
		return (credentialsPayload);
	}

	/**
	 * Returns a response with its defaults (httpResponseCode -1, null token and errorCode) when
	 * the stream is null or contains neither element.
	 */
	public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws DirectEntitlementParserException {
		DirectEntitlementResponse directEntitlementResponse = new DirectEntitlementResponse();
		if (inputStream != null) {
			try {
				XmlPullParser parser = createParser(inputStream);
				// Handles each start tag met before the first end tag at this level. Every branch
				// must consume its whole element, so that the next END_TAG seen here closes the
				// enclosing one.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if (name.equals("result")) {
							// A missing or non-numeric httpResponseCode attribute makes parseInt
							// throw NumberFormatException, which is wrapped below in the same way
							// as parse and I/O errors.
							directEntitlementResponse.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
							directEntitlementResponse.errorCode = parser.getAttributeValue(null, "errorCode");
						} else if (name.equals("authToken")) {
							directEntitlementResponse.token = readXmlTextNoFail(parser);
						} else {
							skipTag(parser);
						}
					}
				}
			} catch (IOException e) {
				throw new DirectEntitlementParserException(e);
			} catch (XmlPullParserException e) {
				throw new DirectEntitlementParserException(e);
			} catch (NumberFormatException e) {
				throw new DirectEntitlementParserException(e);
			} finally {
				// The stream is closed on success and on failure alike. Errors from close are
				// dropped so they cannot replace the parsed result or the exception already being
				// thrown.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return directEntitlementResponse;
	}
}
