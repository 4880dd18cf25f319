/*
 * Groups stateless helpers for building service URLs, for converting between strings,
 * android.net.Uri, java.net.URI and File, and for checking schemes. isResolvableUri builds on
 * isHttpUri and asks NetworkUtils about connectivity only for web URIs.
 */
package pl.welnelix.gdynia.android.utils;

import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Static helpers for building service URLs and telling kinds of URIs apart.
 */
public final class UriUtils
{
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_FILE = "file";

    private UriUtils()
    {
    }

    /**
     * Joins two parts of a path with exactly one "/" between them. An empty part returns base
     * unchanged, and no trailing slash is added, so the result can be extended further.
     */
    public static String combinePathParts(String base, String part)
    {
        if (base == null)
        {
            base = "";
        }
        if (part == null || part.isEmpty())
        {
            return base;
        }
        if (base.isEmpty())
        {
            return part;
        }

        boolean baseEndsWithSlash = base.endsWith("/");
        boolean partStartsWithSlash = part.startsWith("/");
        if (baseEndsWithSlash && partStartsWithSlash)
        {
            return base + part.substring(1);
        }
        else if (baseEndsWithSlash || partStartsWithSlash)
        {
            return base + part;
        }
        return base + "/" + part;
    }

    public static File fileFromUri(Uri uri)
    {
        // Only the path is used, so the scheme, host and query are ignored; Android's getPath
        // returns the path decoded.
        return new File(uri.getPath());
    }

    /**
     * True for http and https URIs, whatever the case of the scheme; false for null.
     */
    public static boolean isHttpUri(Uri uri)
    {
        if (uri == null || uri.getScheme() == null)
        {
            return false;
        }
        String scheme = uri.getScheme();
        return SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme);
    }

    public static URI stringToJavaUri(String uriString) throws URISyntaxException
    {
        // Unlike stringToAndroidUri, this checks the syntax and throws on malformed text.
        return new URI(uriString);
    }

    public static Uri stringToAndroidUri(String uriString)
    {
        return Uri.parse(uriString);
    }

    /**
     * Whether a web view can load the URI: local files always, http(s) only while online, any
     * other scheme never.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)
    {
        if (uri == null || uri.getScheme() == null)
        {
            return false;
        }
        if (SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
        {
            return true;
        }
        if (isHttpUri(uri))
        {
            // The network is consulted only for http and https, so the answer for a file URI never
            // depends on connectivity.
            return networkUtils.isOnline();
        }
        return false;
    }
}
