/*
 * Stand-in for the native PDF renderer (the Java side of libAdobeReader.so), which is outside code
 * that this project cannot have. It keeps one worker thread on which all page work runs, one task
 * after another, and the DPI setting.
 */
package com.adobe.reader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer
{
    private final ExecutorService _worker;
    private double _dpi = 0.0;

    public ARViewer(Context context, PdfLibrary pdfLibrary)
    {
        _worker = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "ARViewer worker");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Stops the worker; work already posted still runs, later posts are ignored.
     */
    public void close()
    {
        _worker.shutdown();
    }

    public void postToWorkerThread(Runnable runnable)
    {
        if (!_worker.isShutdown())
        {
            _worker.execute(runnable);
        }
    }

    /**
     * Nothing to trim: the stand-in caches no rendered pages.
     */
    public void trimCache(ARDocViewManager docViewManager)
    {
    }

    public synchronized void setDPI(double dpi)
    {
        _dpi = dpi;
    }

    public synchronized double getDPI()
    {
        return _dpi;
    }
}
