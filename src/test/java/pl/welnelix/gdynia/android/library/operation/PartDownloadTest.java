/*
 * Checks that a PartDownload carries on from bytes already in a part's temp file. Each test fills
 * the paid folio from the server's manifest and writes bytes into its first article's temp file
 * while an OwningOperation holds the folio. It then runs a PartDownload from the application graph
 * on the calling thread. The first test keeps the real first bytes of the part's zip, so carrying
 * on yields a whole archive. The second keeps zeros of the same length, so the finished file
 * cannot match the manifest's MD5.
 */
package pl.welnelix.gdynia.android.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.library.operation.exceptions.PartDownloadException;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;
import pl.welnelix.gdynia.android.testing.OwningOperation;
import pl.welnelix.gdynia.android.testing.StandInServerRule;

/**
 * One part of the test folio ("pages", an article with an overlay of each kind) downloaded from
 * the servers' stand-in after an earlier attempt stopped part way and left its first bytes in
 * the part's temp file.
 */
@RunWith(RobolectricTestRunner.class)
public class PartDownloadTest {

    /**
     * Length of the prefix left in the temp file. The "pages" zip must be longer than this, or
     * Arrays.copyOf pads with zeros instead of cutting.
     */
    private static final int KEPT_BYTES = 1000;

    @Rule
    public final StandInServerRule _server = new StandInServerRule();
    /**
     * Gives this test's application its own database, so the folio made here does not meet rows or
     * DAOs left by an earlier test.
     */
    @Rule
    public final FreshDatabaseRule _database = new FreshDatabaseRule();

    @Test
    public void aStoppedDownloadGoesOnFromTheBytesItHas() throws Exception {
        // Reads the part's whole zip (server id "pages", version 1) straight from the server,
        // outside the app, so the kept prefix is exactly what the download will continue.
        byte[] zip = fetch("pages");
        Article part = partWithTempFile(Arrays.copyOf(zip, KEPT_BYTES));

        PartDownload download = run(part);

        assertEquals(OperationState.COMPLETED, download.getState());
        assertTrue(part.isInstalled());
        assertEquals(1, part.getInstalledVersion());
        // Files from inside the unpacked zip show that the whole archive was installed, not only
        // the kept prefix.
        assertTrue(new File(part.getRoot(), "Folio.xml").isFile());
        assertTrue(new File(part.getRoot(), "clip.mp4").isFile());
    }

    @Test
    public void keptBytesThatDoNotMatchFailTheChecksumAndTheNextAttemptStartsAgain() throws Exception {
        // Bytes of the right length but wrong: only a download that goes on from them trips the MD5.
        Article part = partWithTempFile(new byte[KEPT_BYTES]);

        PartDownload failed = run(part);

        assertEquals(OperationState.FAILED, failed.getState());
        // The cast holds only if the failure the operation kept is a PartDownloadException; a
        // ClassCastException here means it failed some other way.
        assertEquals(ViewerExceptionCode.INVALID_MD5, ((PartDownloadException) failed.getThrowable()).getErrorCode());
        assertFalse(part.isInstalled());

        // The bad bytes are gone, so the next attempt fetches the whole part.
        assertEquals(OperationState.COMPLETED, run(part).getState());
        assertTrue(part.isInstalled());
    }

    private static PartDownload run(Article part) {
        // Each call makes a new PartDownload from the factory and runs it on the calling thread,
        // so its state can be read as soon as run returns.
        PartDownload download = graph().get(OperationFactory.class).createPartDownload(part);
        download.run();
        return download;
    }

    /** The part as the folio's manifest gives it, with these bytes in its temp file. */
    private static Article partWithTempFile(byte[] kept) throws Exception {
        // Only the id and server version 1 are set. The manifest read next supplies the part's MD5
        // and size as the server publishes them.
        FolioDescriptor issue = new FolioDescriptor();
        issue.id = StandInServerRule.PAID_FOLIO_ID;
        issue.serverVersion = 1;
        Folio folio = graph().get(FolioFactory.class).createFolio(issue);
        FolioDescriptor manifest = graph().get(DistributionService.class).retrieveManifest(folio);

        // Filling the folio and naming the temp file both need the key of an operation registered
        // on the folio. Completing it afterwards leaves the folio with no running operation for
        // the PartDownload.
        OwningOperation owner = new OwningOperation();
        folio.registerOperation(owner);
        folio.updateWith(owner.key(), manifest);
        Article part = folio.getArticles().get(0);
        try (FileOutputStream out = new FileOutputStream(part.getTempFile(owner.key()))) {
            out.write(kept);
        }
        folio.operationComplete(owner);
        return part;
    }

    private static byte[] fetch(String serverId) throws Exception {
        URL url = new URL("http://127.0.0.1:" + StandInServerRule.PORT + "/fulfillment/issues/"
                + StandInServerRule.PAID_FOLIO_ID + "/articles/" + serverId + "/1");
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    private static ObjectGraph graph() {
        return MainApplication.getApplication().getApplicationGraph();
    }
}
