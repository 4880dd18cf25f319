/*
 * Loads the native reader library for an application context and keeps one shared,
 * reference-counted PdfDocument per file path. All state lives in static fields, so every instance
 * shares the initialization flag, viewer, document map and current document. newPdfDocument and
 * releasePdfDocument form a pair: the first call for a path adds a document to the map, and the
 * release that brings its count to zero closes it and removes it. releaseResources drops the
 * current document, closes any documents still left, and trims caches.
 */
package com.adobe.reader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

public class PdfLibrary {

	public PdfLibrary(final Context context) {
	    if(context == null)
	        throw new NullPointerException("context was null");

	    // Later methods check _initialized, so after a failed load they do nothing or return null.
	    _initialized = JNIInitializer.ensureInit(context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");
	    
	    if(_initialized) {
    	    _appContext = context;
    		ARApp.init(_appContext);

    		_pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
    		
    		_arViewer = new ARViewer(_appContext, this);
	    } else {
	        DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
	    }
	}

    public synchronized void close() {
        if(_initialized) {
    		if(_arViewer != null) {
    			_arViewer.close();
    			_arViewer = null;
    		}
    		if(_pdfDocMap != null) {
    			_pdfDocMap.clear();
    			_pdfDocMap = null;
    		}
    		ARApp.close();
    		_appContext = null;
    		_initialized = false;
        }
	}

    public synchronized PdfDocument newPdfDocument(final String filePath) {
        if(filePath == null || filePath.isEmpty())
           throw new IllegalArgumentException("PDF filePath argument is invalid.");

        if(!_initialized) return null;

        ARApp.getBitmapPool().onNewPDFDocument();

        // Requests for the same path share one document, and each call adds a reference. For
        // example, two calls for one path give a count of 2, and only the second
        // releasePdfDocument closes it.
        PdfDocument doc = _pdfDocMap.get(filePath);
        if(doc == null) {
            doc = new PdfDocument(this, filePath);
            _pdfDocMap.put(filePath, doc);
        }
        doc.AddRef();

        return doc;
    }

    public synchronized void releasePdfDocument(final PdfDocument doc) {
        if(_initialized && doc != null) {
            if(doc.Release() == 0) {
            	DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", doc.getFilePath());
                doc.close();
                _pdfDocMap.remove(doc.getFilePath());
            }
        }
    }
    
    public synchronized void onGetPageBitmap(final PdfDocument doc) {
    	DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", doc.getFilePath());
    	// Swaps the current document. The previous one loses the reference it held as current, and
    	// the new one gains a reference that keeps it alive while it renders.
    	releasePdfDocument(_currentPdf);
    	_currentPdf = doc;
    	_currentPdf.AddRef();
	}
    
    public void postToWorkerThread(Runnable r) {
    	if(_arViewer != null)
            _arViewer.postToWorkerThread(r);
    }

    public synchronized void releaseResources() {
        if(_initialized) {
        	releasePdfDocument(_currentPdf);
        	_currentPdf = null;
        	
        	// Any document still mapped after the current one is released was never released by
        	// its owner. Each is closed and the map is emptied regardless of counts.
        	if (!_pdfDocMap.isEmpty()) {
        		DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
        		for (Map.Entry<String, PdfDocument> curDoc : _pdfDocMap.entrySet()) {
                	curDoc.getValue().close();
        		}
        		_pdfDocMap.clear();
        	}
            
            trimCache(null);
            
            ARApp.getBitmapPool().releaseResource();
        }
    }
    
    public synchronized void trimCache(ARDocViewManager arDocViewManager)
    {
        if(_arViewer != null) {
            _arViewer.trimCache(arDocViewManager);
        }
    }
  
    public void setDPI(double dpi) {
    	if(_arViewer != null)
    		_arViewer.setDPI(dpi);
	}

	public double getDPI() {
		return _arViewer != null ? _arViewer.getDPI() : 0.0;
	}

	public PdfDocument getCurrentPdf() {
		return _currentPdf;
	}
	
	private static boolean _initialized = false;
	private static Context _appContext = null;
	private static ARViewer _arViewer = null;
	
	private static PdfDocument _currentPdf = null;
	private static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;
}
