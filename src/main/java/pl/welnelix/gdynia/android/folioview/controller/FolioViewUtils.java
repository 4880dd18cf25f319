/*
 * Answers layout questions about a folio or article for the orientation in effect, such as overlay
 * bounds, page size, tiles, page count and layout policy. Orientation always comes from
 * getCurrentFolioOrientation, which reads the device only when the folio supports both
 * orientations. Every article query reaches it through getArticleOrientation. Methods taking an
 * ArticleDescriptor read the article's own data once its manifest is loaded or when the descriptor
 * is null, and read the descriptor otherwise. The static DeviceUtils must be set before the
 * orientation of a folio supporting both is asked for.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import android.graphics.Rect;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.HtmlAsset;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.foliomodel.Tile;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.utils.DeviceUtils;

@Singleton
public class FolioViewUtils {

	@Inject
	static DeviceUtils _deviceUtils;

	@Inject
	public FolioViewUtils() {
	}

	public Orientation getCurrentFolioOrientation(Folio folio) {
		// Any supported-orientations value other than BOTH or LANDSCAPE_ONLY, including null,
		// leaves the result as PORTRAIT.
		Orientation orientation = Orientation.PORTRAIT;
		if (folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
			orientation = _deviceUtils.getCurrentOrientation();
		} else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
			orientation = Orientation.LANDSCAPE;
		}
		return orientation;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {
		// Any orientation other than PORTRAIT, including null, selects the landscape bounds.
		if (orientation == Orientation.PORTRAIT)
			return overlay.portraitBounds;
		else
			return overlay.landscapeBounds;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
		return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
	}

	public Orientation getArticleOrientation(Article article) {
		return getCurrentFolioOrientation(article.getFolio());
	}

	public boolean articleIsPortrait(Article article) {
		return (getArticleOrientation(article) == Orientation.PORTRAIT);
	}

	public Dimension getCurrentFolioDimensions(Folio folio) {
		TargetDimension targetDimensions = folio.getTargetDimensions();
		Dimension dimensions;
		// Portrait passes the narrow side first. For example, narrow 768 and wide 1024 give
		// Dimension(768, 1024) in portrait and Dimension(1024, 768) in landscape.
		if (getCurrentFolioOrientation(folio) == Orientation.PORTRAIT)
			dimensions = new Dimension(targetDimensions.narrowDimension, targetDimensions.wideDimension);
		else
			dimensions = new Dimension(targetDimensions.wideDimension, targetDimensions.narrowDimension);
		return dimensions;
	}

	public List<Tile> getCurrentArticleTiles(Article article, ArticleDescriptor descriptor) {
		// A loaded manifest takes priority over the descriptor. A null descriptor also falls back
		// to the article even when its manifest is not loaded.
		if (articleIsPortrait(article))
			return (article.isArticleManifestLoaded() || descriptor == null) ? article.getPortraitTiles()
					: descriptor.portraitTiles;
		else
			return (article.isArticleManifestLoaded() || descriptor == null) ? article.getLandscapeTiles()
					: descriptor.landscapeTiles;
	}

	public int getCurrentArticleNumberOfPages(Article article, ArticleDescriptor descriptor) {
		int pages;
		if (articleIsPortrait(article))
			if (article.isArticleManifestLoaded() || descriptor == null) {
				pages = article.getPortraitPages();
				// A page count of -1 falls back to the tile count, so 5 portrait tiles give 5
				// pages. If the tiles are null, the result stays -1.
				if (pages == -1) {
					List<Tile> tiles = article.getPortraitTiles();
					if (tiles != null) {
						pages = tiles.size();
					}
				}
			} else {
				// Descriptor page counts are returned as they are, without the -1 tile fallback.
				pages = descriptor.portraitPages;
			}
		else if (article.isArticleManifestLoaded() || descriptor == null) {
			pages = article.getLandscapePages();
			if (pages == -1) {
				List<Tile> tiles = article.getLandscapeTiles();
				if (tiles != null) {
					pages = tiles.size();
				}
			}
		} else {
			pages = descriptor.landscapePages;
		}
		return pages;
	}

	public LayoutType getCurrentArticleLayoutPolicy(Article article, ArticleDescriptor descriptor) {
		if (articleIsPortrait(article))
			return (article.isArticleManifestLoaded() || descriptor == null) ? article.getPortraitLayoutPolicy()
					: descriptor.portraitLayoutPolicy;
		else
			return (article.isArticleManifestLoaded() || descriptor == null) ? article.getLandscapeLayoutPolicy()
					: descriptor.landscapeLayoutPolicy;
	}

	public boolean isCurrentArticleSmoothscrolling(Article article) {
		if (articleIsPortrait(article))
			return article.isPortraitSmoothscrolling();
		else
			return article.isLandscapeSmoothscrolling();
	}

	public Dimension getCurrentArticleDimensions(Article article, ArticleDescriptor descriptor) {
		// The same source rule as the tile and page methods applies. The chosen TargetDimension
		// must be non-null, or the next branch throws.
		TargetDimension targetDimensions = (article.isArticleManifestLoaded() || descriptor == null) ? article
				.getTargetDimensions() : descriptor.targetDimensions;
		Dimension dimensions;
		if (articleIsPortrait(article))
			dimensions = new Dimension(targetDimensions.narrowDimension, targetDimensions.wideDimension);
		else
			dimensions = new Dimension(targetDimensions.wideDimension, targetDimensions.narrowDimension);
		return dimensions;
	}

	public boolean isCurrentArticleHTML(Article article) {
		// Passing a null descriptor forces the article's own tiles whether or not its manifest is
		// loaded.
		List<Tile> currentTiles = getCurrentArticleTiles(article, null);
		if (currentTiles != null) {
			for (Tile tile : currentTiles) {
				// A single HTML tile is enough to return true. A null or empty tile list counts as
				// not HTML.
				if (tile.content instanceof HtmlAsset) {
					return true;
				}
			}
		}
		return false;
	}

}
