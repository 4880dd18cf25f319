/*
 * Wraps one PDF file path as a reference-counted document. It sends page-bitmap requests to a
 * PageView and forwards finished bitmaps to registered sinks. PdfLibrary creates and counts
 * instances through AddRef and Release. getPageBitmap opens the document until onOpened has marked
 * it opened, and renders after that. onPageBitmapReady clears the pending flag and then notifies a
 * copy of the sink list. Only one bitmap request may be outstanding at a time, and an atomic flag
 * enforces this.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.welnelix.gdynia.android.pdf.PdfPageBitmapRequest;

public class PdfDocument
{
  public PdfDocument(PdfLibrary library, String filePath)
  {
    _pdfLibrary = library;
    _filePath = filePath;
    _pageView = new PageView(this);
  }

  public synchronized void AddRef()
  {
    this._refCount++;
  }

  /**
   * Decrements the count and returns the new value. A call at zero throws instead of going
   * negative, so callers see 0 only once, when the last reference goes.
   */
  public synchronized int Release()
  {
    if (this._refCount <= 0)
      throw new UnsupportedOperationException(
          "Invalid refCount in PdfDocument.Release().");
    this._refCount--;

    return this._refCount;
  }

  public synchronized void attachSink(IPdfDocumentAdviseSink sink)
  {
    // Null and duplicate sinks are ignored, so each attached sink is notified at most once per
    // bitmap.
    if ((sink != null) && (!this._sinkList.contains(sink)))
      this._sinkList.add(sink);
  }

  public synchronized void detachSink(IPdfDocumentAdviseSink sink)
  {
    if ((sink != null) && (this._sinkList.contains(sink))) {
      this._sinkList.remove(sink);
    }
  }

  public boolean open()
  {
      return true;
  }

  public synchronized boolean isOpened()
  {
      return this._opened;
  }

  public void close()
  {
	  synchronized(this) {
	      _renderPending.set(false);
	      this._opened = false;
	  }
	  _pageView.closeDocument();
  }

  public void postToWorkerThread(Runnable r)
  {
      if(_pdfLibrary != null)
          _pdfLibrary.postToWorkerThread(r);
      else
          throw new IllegalStateException("_pdfLibrary is null");
  }
  
  void closeInternal()
  {
	  synchronized(this) {
	      _renderPending.set(false);
	      this._opened = false;
	  }
	  _pageView.closeDocumentInternal();
  }
  
  public String getFilePath() {
      return _filePath;
  }
  
  public void getPageBitmap(PdfPageBitmapRequest req)
  {
      // Claims the single render slot. A second call throws until onPageBitmapReady or
      // cancelGetPageBitmap clears the slot.
      if (!_renderPending.compareAndSet(false, true))
          throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
      
      // Makes this the library's current document. That takes an extra reference on it and
      // releases the previous current one.
      _pdfLibrary.onGetPageBitmap(this);
      
      if (!_opened) {
          _pageView.openDocument(req);
      } else {
          _pageView.getPageBitmap(req);
      }
  }
  
  public void cancelGetPageBitmap()
  {
      // The PageView is told to cancel only if a request was actually pending.
      if(this._renderPending.getAndSet(false)) {
          _pageView.cancelGetPageBitmap();
      }
      
  }
  
  public synchronized void trimCache(ARDocViewManager arDocViewManager)
  {
      if(_pdfLibrary != null)
          _pdfLibrary.trimCache(arDocViewManager);
  }

  public synchronized void onOpened()
  {
      this._opened = true;
  }
  
  public PageView getPageView() {
      return _pageView;
  }
  
  public void onPageBitmapReady(int pageIndex, int pageViewHashCode,
            Bitmap b, Rect exposedPageSize)
  {
      _renderPending.set(false);
      
      List<IPdfDocumentAdviseSink> sinks;
      synchronized(this) {
          // The list is copied under the lock so sinks can attach or detach during dispatch
          // without breaking the loop.
          sinks = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
      }

      for (IPdfDocumentAdviseSink sink : sinks) {
          sink.onPageBitmapReady(pageIndex, pageViewHashCode, b, exposedPageSize);
      }
  }

  private int          _refCount = 0;
  private final String _filePath;
  private List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
  private final PdfLibrary _pdfLibrary;
  private AtomicBoolean _renderPending = new AtomicBoolean(false);
  private final PageView _pageView;
  private volatile boolean _opened = false;
}
