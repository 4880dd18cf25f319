/*
 * Stand-in for the native PDF renderer (the Java side of libAdobeReader.so), which is outside code
 * that this project cannot have. The renderer is not rebuilt: "opening" checks that the file is a
 * PDF, and a page is delivered as a plain white bitmap of the requested region, so the app's page
 * pipeline runs with correct sizes, status codes and callbacks but shows no page content.
 *
 * All work runs on the library's worker thread (PdfDocument.postToWorkerThread), one request after
 * another, and results go back through PdfDocument.onPageBitmapReady.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import pl.welnelix.gdynia.android.pdf.PdfPageBitmapRequest;

public class PageView
{
    static final int STATUS_OK = 0;
    static final int STATUS_FAILED = 1;
    static final int STATUS_OUT_OF_MEMORY = 7;

    private static final byte[] PDF_HEADER = { '%', 'P', 'D', 'F', '-' };

    private final PdfDocument _document;
    /** Set on the worker thread once the file has been checked; cleared on close. */
    private boolean _isOpen = false;
    /** Numbers the requests; results of requests up to _lastCancelledRequest are dropped. */
    private long _lastRequest = 0;
    private long _lastCancelledRequest = 0;

    public PageView(PdfDocument document)
    {
        _document = document;
    }

    /**
     * Opens the document, then renders and delivers the request.
     */
    public void openDocument(final PdfPageBitmapRequest request)
    {
        final long requestId = nextRequest();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!_isOpen)
                {
                    _isOpen = isPdfFile(_document.getFilePath());
                    if (!_isOpen)
                    {
                        deliver(requestId, STATUS_FAILED, request.pageNum, null, null);
                        return;
                    }
                    _document.onOpened();
                }
                render(requestId, request);
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request)
    {
        final long requestId = nextRequest();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                render(requestId, request);
            }
        });
    }

    /**
     * The pending request will not call back.
     */
    public synchronized void cancelGetPageBitmap()
    {
        _lastCancelledRequest = _lastRequest;
    }

    public void closeDocument()
    {
        cancelGetPageBitmap();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                _isOpen = false;
            }
        });
    }

    /**
     * Same as closeDocument, for callers already on the worker thread.
     */
    public void closeDocumentInternal()
    {
        cancelGetPageBitmap();
        _isOpen = false;
    }

    private synchronized long nextRequest()
    {
        return ++_lastRequest;
    }

    /**
     * The full page, scaled by the zoom level, is declaredSize x zoomLevel pixels; the bitmap
     * covers the request's srcRect of it. The crop box is the unscaled page.
     */
    private void render(long requestId, PdfPageBitmapRequest request)
    {
        if (!_isOpen || request.pageNum < 0 || request.srcRect == null || request.srcRect.isEmpty())
        {
            deliver(requestId, STATUS_FAILED, request.pageNum, null, null);
            return;
        }

        Rect cropBox;
        if (request.declaredSize != null && !request.declaredSize.isNull())
        {
            cropBox = new Rect(0, 0, request.declaredSize.width, request.declaredSize.height);
        }
        else
        {
            cropBox = new Rect(0, 0, (int) Math.round(request.srcRect.right / request.zoomLevel),
                               (int) Math.round(request.srcRect.bottom / request.zoomLevel));
        }

        Bitmap bitmap;
        try
        {
            bitmap = ARApp.getBitmapPool().getRenderBitmap(request.srcRect.width(), request.srcRect.height());
            bitmap.eraseColor(Color.WHITE);
        }
        catch (OutOfMemoryError e)
        {
            deliver(requestId, STATUS_OUT_OF_MEMORY, request.pageNum, null, null);
            return;
        }
        deliver(requestId, STATUS_OK, request.pageNum, bitmap, cropBox);
    }

    private void deliver(long requestId, int status, int pageNum, Bitmap bitmap, Rect cropBox)
    {
        synchronized (this)
        {
            if (requestId <= _lastCancelledRequest)
            {
                return;
            }
        }
        _document.onPageBitmapReady(status, pageNum, bitmap, cropBox);
    }

    private static boolean isPdfFile(String filePath)
    {
        byte[] header = new byte[PDF_HEADER.length];
        InputStream in = null;
        try
        {
            in = new FileInputStream(filePath);
            int read = 0;
            while (read < header.length)
            {
                int count = in.read(header, read, header.length - read);
                if (count < 0)
                {
                    return false;
                }
                read += count;
            }
            return Arrays.equals(header, PDF_HEADER);
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
}
