/*
 * Builds the displayable content for one tile of an article, choosing the view type from the
 * runtime class of the tile's content asset. contentForTile is the only public entry point and
 * hands off to one private builder per asset kind. Raster and PDF assets become a CrossfadeView
 * that stacks an optional thumbnail background under a foreground AssetView, and the PDF path adds
 * a viewport layer as well. HTML assets become an HtmlAssetView. Every builder reads the @Inject
 * fields, so a ContentFactory must be injected before contentForTile is called.
 */
package pl.welnelix.gdynia.android.content;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.HtmlAsset;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.foliomodel.RasterAsset;
import pl.welnelix.gdynia.android.foliomodel.Tile;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.pdf.PdfManager;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;

@Singleton
public class ContentFactory {
	@Inject
	RendererFactory _rendererFactory;

	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	BitmapFactory _bitmapFactory;

	@Inject
	PdfManager _pdfManager;

	@Inject
	FolioViewModel _folioViewModel;

	@Inject
	SignalFactory _signalFactory;

	@Inject
	ActivityLifecycleService _activityLifecycleService;

	@Inject
	public ContentFactory() {
	}

	/**
	 * Returns null for a null tile and also for content that is not a raster, PDF or HTML asset,
	 * so callers must handle a null result.
	 */
	public IContent contentForTile(final Article article, final Tile tile, final Context context) {
		final IContent result;
		if (tile == null) {
			result = null;
		} else {
			// A browse thumbnail of any other asset type becomes null, so the builders only ever
			// receive a raster thumbnail or nothing.
			final RasterAsset rasterThumbnailForTile = tile.browseThumbnail instanceof RasterAsset ? (RasterAsset)tile.browseThumbnail : null;
			if (tile.content instanceof RasterAsset) {
				result = contentForRasterAsset(article, (RasterAsset)tile.content, rasterThumbnailForTile, context);
			} else if (tile.content instanceof PdfAsset) {
				result = contentForPdfAsset(article, (PdfAsset)tile.content, rasterThumbnailForTile, context);
			} else if (tile.content instanceof HtmlAsset) {
				result = contentForHtmlAsset(article, (HtmlAsset)tile.content, rasterThumbnailForTile, context);
			} else {
				result = null;
			}

		}
		return result;
	}

	/**
	 * Raster content has no viewport layer, so the crossfade gets null in that slot, unlike the
	 * PDF path.
	 */
	private CrossfadeView contentForRasterAsset(final Article article, final RasterAsset rasterAsset,
	                /* article/tile thumbnail */ final RasterAsset rasterThumbnailForTile, final Context context) {
		final AssetView tileBackgroundContent;
		final AssetView tileContent;

		if (rasterThumbnailForTile == null) {
			tileBackgroundContent = null;
		} else {
			tileBackgroundContent = new AssetView(context, rasterThumbnailForTile,
			                _rendererFactory.rendererForAsset(article, rasterThumbnailForTile),
			                LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
		}

		// The foreground is always built, whether or not a thumbnail exists. Its renderer comes
		// from the same rendererForAsset call used for the background.
		tileContent = new AssetView(context, rasterAsset, _rendererFactory.rendererForAsset(article, rasterAsset),
		                LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

		return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, tileBackgroundContent, tileContent,
		                null, _signalFactory, -1);
	}

	/**
	 * As on the raster path, the background layer is optional: with no thumbnail, the crossfade
	 * gets a null background.
	 */
	private CrossfadeView contentForPdfAsset(final Article article, final PdfAsset pdfAsset,
		final RasterAsset rasterThumbnailForTile, final Context context) {
		// The thumbnail URI is guarded against a missing thumbnail, but pdfAsset.uri is
		// dereferenced directly and must be non-null.
		DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", pdfAsset.uri.toString(), rasterThumbnailForTile == null ? null : rasterThumbnailForTile.uri);
		final AssetView tileBackgroundContent;
		final AssetView tileContent;
		final AssetView viewportContent;

		tileBackgroundContent = rasterThumbnailForTile == null ? null : new AssetView(context, rasterThumbnailForTile,
			_rendererFactory.rendererForAsset(article, rasterThumbnailForTile),
			LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);

		// The tile and viewport views wrap the same PdfAsset. Their rendererForPdfAsset calls
		// differ only in the last flag, false here and true for the viewport.
		tileContent = new AssetView(
			context, pdfAsset, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, false),
			LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

		// The viewport layer is tagged TILE_VIEWPORT, so its loads carry a different ContentType
		// from the foreground and background.
		viewportContent = new AssetView(
			context, pdfAsset, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, true),
			LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);

		return new CrossfadeView(
			context, LoadPriority.ContentType.TILE_BACKGROUND, tileBackgroundContent, tileContent,
			viewportContent, _signalFactory, -1);
	}

	/**
	 * The thumbnail argument is accepted but not used, so HTML content has no background layer.
	 * The named anchor and the trusted-content flag are read from the article each time the view
	 * is built.
	 */
	private IContent contentForHtmlAsset(final Article article, final HtmlAsset htmlAsset,
		final RasterAsset rasterThumbnailForTile, final Context context) {
		DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
		return new HtmlAssetView(context, htmlAsset,
						LoadPriority.ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(),
						article.isTrustedContent(), _signalFactory, _activityLifecycleService);
	}
}
