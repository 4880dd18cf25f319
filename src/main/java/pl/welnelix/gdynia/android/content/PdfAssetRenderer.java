package pl.welnelix.gdynia.android.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.HorizontalJustification;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.foliomodel.ScalingBehavior;
import pl.welnelix.gdynia.android.foliomodel.VerticalJustification;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.image.RefCountedPdfBitmap;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.pdf.PdfManager;
import pl.welnelix.gdynia.android.pdf.PdfPageBitmapRequest;
import pl.welnelix.gdynia.android.pdf.PdfPageBitmapResponse;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.PdfUtils;
import pl.welnelix.gdynia.android.utils.concurrent.PrioritizedTaskScheduler;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * PdfAssetRenderer
 * Responsible for rendering Renditions that use PDF assets into a RefCountedPdfBitmap
 */
public class PdfAssetRenderer extends AbstractRenderer {
    /**
     * Receives the asynchronous page-render callback and hands its result to the thread blocked in
     * getPageBitmap. A fresh sink and signal object are made for every request, so a late callback
     * from an earlier request only touches the old sink.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {

        // -1 means no response yet
        public int _status = -1;
        public int _pageNum = -1;
        public android.graphics.Bitmap _bitmap = null;
        public android.graphics.Rect _cropBox = null;
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, android.graphics.Bitmap bitmap,
                                      android.graphics.Rect cropBox) {
            // The fields are written before the notify, and the waiter re-checks _status in a
            // loop, so a callback that arrives before the waiter reaches wait() is not lost. The
            // writes happen under the signal lock, where the waiter reads them.
            synchronized (_responseReadySignal) {
                _status = status;
                _pageNum = pageNum;
                _cropBox = cropBox;
                _bitmap = bitmap;
                // notify wakes one waiter, which is enough because only the rendering thread waits
                // on this signal object.
                _responseReadySignal.notify();
            }
        }
    }

    private final PdfAsset _asset;

    // Raw data related to the scalingFactor.
    private boolean _isOverlay = false;
    private boolean _isViewportScalable = false;
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f; // for non-viewport scalable render, make it same as _scalingFactor
    private final float _maxAnchorScalingFactor;
    /**
     * Holds the viewport of the previous render. An empty rect means nothing has been rendered
     * yet, so the first render always passes the viewport check.
     */
    private Rect _prevViewportRect = new Rect(); // for non-viewport scalable render, we enforce single viewport rect
    private Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;

    private PdfManager _pdfManager;
    private PdfDocumentAdviseSink _sink = null;

    // pdfDoc to cache the opened PDFs.  This is set to null when pdf render fails.
    private PdfDocument _pdfDoc = null;

    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    public PdfAssetRenderer(Article article,
                            PdfAsset asset,
                            PrioritizedTaskScheduler<LoadPriority> scheduler,
                            PdfManager pdfManager,
                            boolean isViewportScalable,
                            FolioViewUtils folioViewUtils,
                            ThreadUtils threadUtils,
                            BitmapFactory bitmapFactory,
                            FileUtils fileUtils) {
        // The article is checked for a null article or folio and is then not kept; the check only
        // rejects bad input early.
        super(scheduler);
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }
        _isViewportScalable = isViewportScalable;

        _asset = asset;
        _pdfManager = pdfManager;

        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;

        // Compute the anchor max scaling factor
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // Make sure we're not on the main thread
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // Check the viewport rect
        // for non-viewport scalable render, viewport param should not change over time. i.e., one rect on the whole render life time
        // for viewport scalable render, we render with diff viewport.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }
        _prevViewportRect.set(_viewportRect);

        // Setup PdfPageBitmapRequest
        String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // pageIndex is 1-based, while the request is 0-based. For example, pageIndex 3 becomes
        // page 2, and 0 or negative values become page 0.
        int pageNum = Math.max(_asset.pageIndex - 1, 0);
        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = filePath;
        request.pageNum = pageNum;
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        // Call PDF SDK Async API: getPageBitmap to retrieve PdfBitmap.
        // This operation blocks until the bitmap has been rendered, or times out
        PdfPageBitmapResponse pageResp = getPageBitmap(request);

        RefCountedPdfBitmap bitmap = null;
        // A null response is never produced by getPageBitmap, but if one were, render would return
        // null instead of throwing.
        if (pageResp != null) {
            // 7: out of memory, 6: canceled, 5: timed out, 0: succeeded
            if (pageResp.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (pageResp.status == 6
                        || pageResp.status == 5) {
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (pageResp.status != 0
                        || pageResp.refPdfBitmap == null) {
                throw new IllegalStateException("getPageBitmap failed");
            }

            if (pageResp.refPdfBitmap != null) {
                // The viewport is set from the clipped srcRect rather than the raw viewport, so it
                // describes the area that was actually rendered.
                pageResp.refPdfBitmap.setViewport(request.srcRect);
                pageResp.refPdfBitmap.setScalingFactor(_scalingFactor);
                pageResp.refPdfBitmap.setCropBox(pageResp.cropBox);
                bitmap = pageResp.refPdfBitmap;
            }
        }

        return bitmap;
    }

    /**
     * getPageBitmap: Synchronously call PdfDocument.getPageBitmap and block until response
     *
     * @param req the PdfPageBitmapRequest
     * @return PdfPageBitmapResponse object contains the rendered page bitmap/crop box
     * @throws IllegalArgumentException If the PdfDocument can not be created
     * @throws IllegalStateException    PdfDocument can not be opened
     */
    private PdfPageBitmapResponse getPageBitmap(PdfPageBitmapRequest req) {
        // Do the actual render
        if (_pdfDoc == null) {
            // The document is opened lazily and cached across renders. unload() clears it after a
            // timeout or out-of-memory, so the next render reopens the file.
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(req.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        Object responseReadySignal = new Object();
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        _pdfDoc.attachSink(_sink);

        // open() runs after attachSink, so the sink is in place before any document activity
        // starts.
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", req.filePath, req.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        long startPageBitmap = System.currentTimeMillis();
        _pdfDoc.getPageBitmap(req); // Call PDF SDK Async API getPageBitmap

        final int GET_PAGE_BITMAP_TIMEOUT_MS = 15000;

        // The lock is taken after the asynchronous call starts. This is still correct because the
        // loop checks _status before waiting.
        synchronized (responseReadySignal) {
            while (_sink._status == -1) {

                // Block until the response is ready.  This times out after GET_PAGE_BITMAP_TIMEOUT_MS.
                try {
                    // Each wait is bounded at 15000 ms. A wakeup without a status change, such as
                    // a spurious one, loops again until the total time since the request reaches
                    // the timeout.
                    responseReadySignal.wait(GET_PAGE_BITMAP_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            req.filePath, req.pageNum, (System.currentTimeMillis() - startPageBitmap));
                    // An interrupt cancels the native request and leaves the document open for
                    // reuse. The interrupt flag is not restored.
                    _pdfDoc.cancelGetPageBitmap(); // Cancel the request.
                    // This writes status 6 into the sink so the response is built as cancelled.
                    _sink._status = 6; // canceled
                    break;
                }

                long elapsed = System.currentTimeMillis() - startPageBitmap;

                if (elapsed >= GET_PAGE_BITMAP_TIMEOUT_MS) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            req.filePath, req.pageNum, elapsed);
                    _sink._status = 5; // timed out
                }
                // timed out or out of memory
                if (_sink._status == 5 || _sink._status == 7) {
                    // unload() also detaches the sink. Because _pdfDoc is then null, the detach
                    // after the loop is skipped.
                    _pdfDoc.close();
                    unload();
                    break;
                }

            }
        }       // synch
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

        PdfPageBitmapResponse resp = new PdfPageBitmapResponse();
        resp.status = _sink._status;
        if (resp.status == 0) {
            // A callback for a different page than the one requested is treated as a failure
            // (status 1), not as success.
            if (req.pageNum == _sink._pageNum) {
                resp.pageNum = _sink._pageNum;
                if (_sink._bitmap != null) {
                    try {
                        // The callback bitmap is copied into a ref-counted bitmap. An
                        // OutOfMemoryError during the copy becomes status 7, and render rethrows
                        // it as OutOfMemoryError.
                        resp.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        resp.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        resp.refPdfBitmap = null;
                        resp.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        req.filePath, req.pageNum, (System.currentTimeMillis() - startPageBitmap));
                resp.status = 1; // failed
            }
        }

        // Clears the per-request sink so it is not kept after the call.
        _sink = null;
        return resp;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // Non-viewport scalable renderer uses same scalingFactor to render entire folio.
        // We need check the anchor scaling factor not to exceed the max anchor scaling factor
        if (!_isViewportScalable) {
            // The anchor scale is clamped to the asset's maximum. Both factors are set to that
            // value, so the zoom and the anchor zoom always match. For example, with max 2.0, a
            // request of (3.0, 1.5) gives 2.0 and 2.0.
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
        }
    }

    @Override
    public void setViewport(Rect rect) {
        // This throws for non-scalable renderers even when the rect is null or empty.
        if (!_isViewportScalable)
            throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        // A null or empty rect is ignored, and the previous viewport is kept.
        if (rect != null && !rect.isEmpty())
            _viewportRect.set(rect);
    }

    @Override
    public Rect getViewport() {
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension size) {
        this._contentDeclaredSize = size;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Setting any scaling behavior, even null, switches srcRect calculation to overlay mode
        // permanently.
        _isOverlay = true;
        this._scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        this._windowSize = windowSize;
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification justification) {
        _horizontalJustification = justification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification justification) {
        _verticalJustification = justification;
    }

    @Override
    public void unload() {
        // Only releases the document when one is open, so calling this twice is harmless.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /**
     * Using the scaling factor and the content's relative size, calculate the srcRect to use as the scaled content will
     * more than likely not fit the screen. Here is where we can use things like Overlay or Scaling anchor to determine what
     * to show.
     *
     * @return A frame relative to the size of the scaled content.
     */
    private Rect calculateSrcRect() {
        // This is the default rect to use to scale the image
        int right = Math.round(_asset.size.width * _scalingFactor);
        int bottom = Math.round(_asset.size.height * _scalingFactor);
        Rect srcRect = new Rect(0, 0, right, bottom);

        // If it is an overlay then calculate that
        // If the scaling behaviour has been set then use a special method for calculating just the visible area
        if (_isOverlay) {
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(
                    _windowSize, _asset.size, _viewportRect, _scalingBehavior, _scalingFactor, _verticalJustification, _horizontalJustification);
        }

        // Otherwise clip to the viewport rect, if one has been set
        else if (_viewportRect != null && !_viewportRect.isEmpty()) {
            // intersect changes srcRect only when the two rects overlap. When they don't, the full
            // scaled page is used.
            srcRect.intersect(_viewportRect);
        }
        DpsLog.v(DpsLogCategory.PDF,
                "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                ((_windowSize != null) ? _windowSize.width : 0),
                ((_windowSize != null) ? _windowSize.height : 0),
                (_viewportRect != null) ? _viewportRect.left : 0,
                (_viewportRect != null) ? _viewportRect.top : 0,
                (_viewportRect != null) ? _viewportRect.right : 0,
                (_viewportRect != null) ? _viewportRect.bottom : 0);

        return srcRect;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
