/*
 * Builds a renderer for each asset of an article: PDF assets get a PdfAssetRenderer, raster assets
 * get a RasterAssetRenderer, and any other type is rejected. All PDF renderers share one scheduler
 * and all raster renderers share another, and both schedulers run on the single injected executor.
 * releaseResources cancels work on both schedulers and then queues a PDF library release task on
 * the PDF scheduler.
 */
package pl.welnelix.gdynia.android.content;

import com.adobe.reader.PdfLibrary;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.foliomodel.RasterAsset;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.pdf.PdfManager;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.concurrent.PrioritizedTaskScheduler;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * RendererFactory
 * 
 * Creates rasterizers for input (raster/PDF) assets and cleans up resources after the last article is closed.
 */
@Singleton
public class RendererFactory {
    private final BackgroundExecutor                 _executor;
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

    /**
     * These are filled by injection after the constructor runs, so they are still null inside the
     * constructor and may only be used from methods called later.
     */
    @Inject PdfManager _pdfManager;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        // Every renderer created here receives one of these two instances, so all PDF renders from
        // this factory share one queue and all raster decodes share the other.
        _pdfScheduler   = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        AbstractRenderer renderer;
        // PDF renderers built here are never viewport scalable, so they render at a single scaling
        // factor, and a call to setViewport on them throws.
        if (asset instanceof PdfAsset){
            renderer = new PdfAssetRenderer(article, (PdfAsset)asset, _pdfScheduler, _pdfManager,
                                            false, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
            // Only PDF renderers get a declared size, and it is taken from the asset itself; the
            // renderer later sends it in its page request.
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else {
            // Doesn't make sense for a rendition to not have a pdf or a raster asset
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
        return renderer;
    }

    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset,
                                                boolean isMaxScreenResolution, boolean isViewportScalable) {
        // Unlike rendererForAsset, this method lets the caller choose viewport scalability. The
        // PdfAssetRenderer constructor still throws IllegalArgumentException when the article or
        // its folio is null.
        AbstractRenderer renderer = new PdfAssetRenderer(article, asset, _pdfScheduler, _pdfManager,
                                            isViewportScalable, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);

        return renderer;
    }

    public void releaseResources() {
        // Cancel all tasks
        _pdfScheduler.cancelAll();
        // Both schedulers are cancelled before the release task is added, so the release task is
        // not among the tasks being cancelled.
        _rasterScheduler.cancelAll();

        // Then call PDF SDK releaseResources
        ListenableFutureTask<Boolean> pdfLibraryReleaseResource =
                  ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));

        // The library release runs as a task on the PDF scheduler rather than inline on the
        // caller's thread.
        _pdfScheduler.schedule(pdfLibraryReleaseResource, null);
    }

    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pdfLib.releaseResources();
                return true;
            }};
    }
}
