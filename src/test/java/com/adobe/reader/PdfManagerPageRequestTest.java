/*
 * Requests one page bitmap through the document object that PdfManager's library creates, and
 * checks what the attached sink receives. writeFile puts a small file in the app's cache
 * directory. request opens that file as a document, sends a page request with a fixed zoom,
 * declared size and source rectangle, and blocks until the sink's first callback. The two tests
 * run this for a file with a PDF header, which must succeed, and for an HTML file, which must
 * report failure.
 */
package com.adobe.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.pdf.PdfManager;
import pl.welnelix.gdynia.android.pdf.PdfPageBitmapRequest;

/**
 * A page request as PdfAssetRenderer makes it: PdfManager's library opens the document, and the
 * page bitmap (or the failure) arrives through the attached advise sink.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfManagerPageRequestTest
{
    /** Keeps the first callback and lets the test wait for it. */
    private static class Sink implements IPdfDocumentAdviseSink
    {
        /**
         * Counted down once by the first callback, so request can wait on it with a timeout
         * instead of polling the fields.
         */
        final CountDownLatch called = new CountDownLatch(1);
        /**
         * Starts at -1, so a callback that never arrived cannot pass for status 0 or page 0.
         */
        int status = -1;
        int pageNum = -1;
        Bitmap bitmap;
        Rect cropBox;

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
        {
            this.status = status;
            this.pageNum = pageNum;
            this.bitmap = bitmap;
            this.cropBox = cropBox;
            // Counted down only after all four fields are set, so a thread released by await reads
            // a complete result.
            called.countDown();
        }
    }

    private static File writeFile(String name, String content) throws IOException
    {
        // The cache directory of the application under test is writable in the test environment.
        File file = new File(MainApplication.getAppContext().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // The contents are plain ASCII, so this encoding writes each character as exactly one
        // byte.
        out.write(content.getBytes("US-ASCII"));
        out.close();
        return file;
    }

    private static Sink request(String filePath, int pageNum, Rect srcRect) throws InterruptedException
    {
        // Attaching the sink before open means the sink is already in place by the time the page
        // request is sent.
        PdfDocument document = new PdfManager().getPdfLibrary().newPdfDocument(filePath);
        Sink sink = new Sink();
        document.attachSink(sink);
        // The non-PDF test also needs this to be true: its failure must come from the page
        // request, not from open.
        assertTrue(document.open());

        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = filePath;
        request.pageNum = pageNum;
        request.zoomLevel = 2.0;
        request.declaredSize = new Dimension(300, 400);
        request.srcRect = srcRect;
        document.getPageBitmap(request);

        // Fails the test if no callback arrives within 5 seconds, instead of hanging or reading
        // the sink's default values.
        assertTrue(sink.called.await(5, TimeUnit.SECONDS));
        return sink;
    }

    @Test
    public void aPageRequestDeliversABitmapOfTheRequestedRegion() throws Exception
    {
        File pdf = writeFile("page.pdf", "%PDF-1.4\n%%EOF\n");

        // The source rectangle spans 100..500 by 200..600, which is 400 by 400 pixels.
        Sink sink = request(pdf.getPath(), 2, new Rect(100, 200, 500, 600));

        assertEquals(0, sink.status);
        assertEquals(2, sink.pageNum);
        // The width and height are 400, the size of the source rectangle, and not that size times
        // the 2.0 zoom.
        assertEquals(400, sink.bitmap.getWidth());
        assertEquals(400, sink.bitmap.getHeight());
        // The crop box is the 300 by 400 declared size, placed at the origin.
        assertEquals(new Rect(0, 0, 300, 400), sink.cropBox);
    }

    @Test
    public void aFileThatIsNotAPdfReportsAFailure() throws Exception
    {
        File notPdf = writeFile("not-a.pdf", "<html></html>");

        Sink sink = request(notPdf.getPath(), 0, new Rect(0, 0, 600, 800));

        // Status 1 means failure. The sink's bitmap stays null.
        assertEquals(1, sink.status);
        assertNull(sink.bitmap);
    }
}
