/*
 * Holds a shared default viewer version of 20.0.
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

import pl.welnelix.gdynia.android.utils.Version;

final class FolioXmlParserConstants {
	static final Version DEFAULT_TARGET_VIEWER_VERSION =
		new Version(20, 0);
}
