/*
 * Tests DistributionService's server calls, taking the service from the application graph as the
 * app does. Two rules run around every test: one for the server the calls reach and one for a
 * fresh database. The first test signs in and reads the issue list, then repeats the request with
 * the list's lastModified. The second builds a Folio through FolioFactory and reads its manifest
 * and metadata. The third verifies entitlements and uses the returned nonce twice.
 */
package pl.welnelix.gdynia.android.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.library.operation.exceptions.ManifestRetrievalFailedException;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.DownloadPriority;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;
import pl.welnelix.gdynia.android.testing.StandInServerRule;
import pl.welnelix.gdynia.android.utils.Version;

/**
 * The fulfillment calls of DistributionService against the servers' stand-in serving the test
 * content: each answer form (ticket, issue list, manifest, metadata, entitlement verification,
 * status) read into the app's descriptors, and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class DistributionServiceTest {

    /**
     * JUnit applies this rule around each test method, so every test gets the server set up before
     * it runs and torn down after.
     */
    @Rule
    public final StandInServerRule _server = new StandInServerRule();
    /**
     * Like the server rule, this is a new instance per test, applied around each test method.
     */
    @Rule
    public final FreshDatabaseRule _database = new FreshDatabaseRule();

    @Test
    public void signInThenTheIssueListHoldsTheFreeAndTheOwnedFolios() throws Exception {
        DistributionService service = service();
        // Refused: an answer without a ticket.
        assertFalse(service.authenticate(StandInServerRule.EMAIL, "wrong", null));
        // The refused sign-in must leave the service unauthenticated, not in a half-signed state.
        assertFalse(service.isAuthenticated());
        // The issue list is requested only after this sign-in succeeds, which is why the paid
        // folio appears next to the free one.
        assertTrue(service.authenticate(StandInServerRule.EMAIL, StandInServerRule.PASSWORD, null));

        // A null first argument means no known date, so the full list comes back with 200.
        DistributionService.GetFoliosResponse list = service.getFolios(null, "1024x768");
        assertEquals(200, list.responseCode);
        // The descriptors are keyed by id so the checks do not depend on the order the server
        // lists them in. Duplicate ids would collapse and fail the size check.
        Map<String, FolioDescriptor> issues = new HashMap<>();
        for (FolioDescriptor issue : list.descriptors) {
            issues.put(issue.id, issue);
        }
        assertEquals(2, issues.size());
        FolioDescriptor paid = issues.get(StandInServerRule.PAID_FOLIO_ID);
        assertEquals(StandInServerRule.PAID_PRODUCT_ID, paid.productId);
        assertEquals(Boolean.FALSE, paid.isFree);
        assertEquals(Integer.valueOf(1), paid.serverVersion);
        assertEquals(new Version(2, 0), paid.formatVersion);
        assertEquals(TargetDimension.fromString("1024x768"), paid.targetDimensions);
        assertEquals(new Date(1767225600000L), paid.date);
        assertEquals(Boolean.TRUE, issues.get(StandInServerRule.FREE_FOLIO_ID).isFree);

        // Asked again with the date of the last answer: nothing new.
        DistributionService.GetFoliosResponse again = service.getFolios(list.lastModified, "1024x768");
        assertEquals(304, again.responseCode);
        assertNull(again.descriptors);
    }

    @Test
    public void manifestAndMetadataDescribeTheArticles() throws Exception {
        DistributionService service = service();
        // A null version makes the helper default to server version 1, the version the server
        // holds.
        Folio folio = folio(StandInServerRule.PAID_FOLIO_ID, false, null);

        FolioDescriptor manifest = service.retrieveManifest(folio);
        assertEquals(StandInServerRule.PAID_FOLIO_ID, manifest.id);
        assertEquals(1, manifest.sectionDescriptors.size());
        List<ArticleDescriptor> parts = manifest.articleDescriptors;
        // Three articles sit under the single section. Indexes count from 0, so the third article
        // has index 2.
        assertEquals(3, parts.size());
        ArticleDescriptor pages = parts.get(0);
        assertEquals("pages", pages.serverId);
        assertEquals(Integer.valueOf(0), pages.index);
        assertEquals(Integer.valueOf(1), pages.serverVersion);
        assertEquals(DownloadPriority.HIGH, pages.downloadPriority);
        // The checksum is expected as exactly 32 lowercase hex characters.
        assertTrue(pages.md5.matches("[0-9a-f]{32}"));
        // The download size is the compressed form, so it must be positive and smaller than the
        // unpacked size.
        assertTrue(pages.downloadSize > 0 && pages.uncompressedSize > pages.downloadSize);
        assertEquals(Integer.valueOf(2), parts.get(2).index);

        // Metadata is a separate call on the same folio, and its article list follows the
        // manifest's order.
        FolioDescriptor metadata = service.retrieveMetadata(folio);
        assertEquals("Pages", metadata.articleDescriptors.get(0).title);
        assertEquals(Boolean.TRUE, metadata.articleDescriptors.get(0).hasVideo);
        assertEquals("PDF page", metadata.articleDescriptors.get(1).title);

        // A version the server does not hold.
        try {
            // Version 7 is absent on the server. The failure surfaces as
            // ManifestRetrievalFailedException carrying NETWORK_UNAVAILABLE rather than a separate
            // not-found code.
            service.retrieveManifest(folio(StandInServerRule.PAID_FOLIO_ID, false, 7));
            fail("a manifest for a version the server does not hold");
        } catch (ManifestRetrievalFailedException e) {
            assertEquals(ViewerExceptionCode.NETWORK_UNAVAILABLE, e.getErrorCode());
        }
    }

    @Test
    public void theCatalogHandsOutANonceForAFreeFolioOnlyAndTakesItOnce() throws Exception {
        DistributionService service = service();
        Folio free = folio(StandInServerRule.FREE_FOLIO_ID, true, null);

        // For a free folio the answer carries both the descriptor and a nonce for reporting the
        // finished download.
        EntitlementVerificationResponse answer = service.verifyEntitlement(free);
        assertEquals(StandInServerRule.FREE_FOLIO_ID, answer.folioDescriptor.id);
        assertNotNull(answer.downloadCompleteNonce);
        assertTrue(service.sendDownloadComplete(free, answer.downloadCompleteNonce));
        // The same nonce sent a second time is refused, so each nonce is accepted once.
        assertFalse(service.sendDownloadComplete(free, answer.downloadCompleteNonce));

        // A paid folio that claims an entitlement the device does not hold gets no answer.
        Folio paid = folio(StandInServerRule.PAID_FOLIO_ID, false, null);
        // Without a held entitlement, the service returns null instead of throwing.
        assertNull(service.verifyEntitlement(paid));
    }

    private static DistributionService service() {
        return MainApplication.getApplication().getApplicationGraph().get(DistributionService.class);
    }

    private static Folio folio(String id, boolean isFree, Integer serverVersion) {
        FolioDescriptor issue = new FolioDescriptor();
        issue.id = id;
        issue.isFree = isFree;
        // A null version becomes 1, while an explicit value such as 7 passes through unchanged.
        issue.serverVersion = (serverVersion == null) ? 1 : serverVersion;
        // Only paid folios carry an entitlement type. Free ones leave it unset.
        if (!isFree) {
            issue.entitlementType = "purchase";
        }
        return MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class).createFolio(issue);
    }
}
