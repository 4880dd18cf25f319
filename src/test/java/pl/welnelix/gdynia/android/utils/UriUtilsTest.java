/*
 * Fixes how UriUtils.combinePathParts joins a base and one part: exactly one slash between them
 * whatever slashes each side brings, the part's trailing slash kept, and an empty part returning
 * the base as is.
 */
package pl.welnelix.gdynia.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * combinePathParts as the entitlement, distribution, logging and configuration code build their
 * URLs with it.
 */
public class UriUtilsTest
{
    @Test
    public void joinsOriginAndPathWithExactlyOneSlash()
    {
        // EntitlementService: combinePathParts(EntitlementOrigin, "/accounts/") + accountId
        assertEquals("https://host/api/accounts/42",
                UriUtils.combinePathParts("https://host/api", "/accounts/") + "42");
        assertEquals("https://host/api/accounts/42",
                UriUtils.combinePathParts("https://host/api/", "/accounts/") + "42");
        // LoggingService: a part without a leading slash
        assertEquals("https://host/loggingservice",
                UriUtils.combinePathParts("https://host/", "loggingservice"));
        // DistributionService: the result is extended further
        assertEquals("https://host/folios/f1/catalog/v2/3",
                UriUtils.combinePathParts("https://host", "folios/f1") + "/catalog/v2/" + 3);
    }

    @Test
    public void anEmptyPartLeavesTheBaseUnchanged()
    {
        // ConfigXmlParser passes Strings.nullToEmpty(servicePath)
        assertEquals("https://auth.host", UriUtils.combinePathParts("https://auth.host", ""));
    }
}
