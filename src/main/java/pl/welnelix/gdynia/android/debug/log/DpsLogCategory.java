package pl.welnelix.gdynia.android.debug.log;

/**
 * An enum for categorizing types of log statements.
 */
public enum DpsLogCategory
{
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    /**
     * Categories created with false stay silent. Every other category is enabled by the field
     * default.
     */
    BITMAP_POOLING("BITMAP POOLING", false),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    INSTANTVIEWING("INSTANT VIEWING"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE", false),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML");

    /**
     * When set to false, we will suppress all log output to the system log.
     */
    public boolean isEnabled()
    {
        return _isEnabled;
    }

    /**
     * Returns the tag for this log category. Guaranteed to be 23 chars or fewer for compatibility
     * with android.util.Log.
     */
    public String getTag()
    {
        return _tag;
    }

    /**
     * Internal constructor for enum values.
     * 
     * @param tag
     *            The log tag. If null it will default to "INVALIDTAG". If longer than 23 characters
     *            it will be truncated.
     */
    private DpsLogCategory(final String tag)
    {
        if (tag == null) {
            _tag = "INVALIDTAG";
        } else if (tag.length() > 23) {
            _tag = tag.substring(0, 23);
        } else {
            _tag = tag;
        }
    }

    private DpsLogCategory(final String tag, final boolean isEnabled)
    {
        this(tag);

        // The field initializer has already set true before this body runs, so this assignment
        // overrides it.
        _isEnabled = isEnabled;
    }

    private boolean _isEnabled = true;
    private final String _tag;
}
