/*
 * Drives one article's pages inside a two-axis scroll view. It lays the article's tiles side by
 * side or stacked, builds each tile's content view and overlays on demand, and moves them through
 * focus, visibility and memory lifecycle states. Scroll events from the view become new scroll
 * positions on the article, and the article's position signal comes back into this controller to
 * diff the visible tiles and invalidate lifecycle windows. Loading is steered from outside through
 * updateWindowSize, addMemoryEstimate and setContentLifecycle, which map window locations to tile
 * indices around the focus index. Overlays shared between placements are reference-counted, and
 * per-tile ready handlers lift visibility blockers once content is ready.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.analytics.AnalyticsFolioController;
import pl.welnelix.gdynia.android.content.ContentFactory;
import pl.welnelix.gdynia.android.content.ContentReadyHandler;
import pl.welnelix.gdynia.android.content.CrossfadeView;
import pl.welnelix.gdynia.android.content.HtmlAssetView;
import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.content.MemoryManager;
import pl.welnelix.gdynia.android.content.OnImmediateScreenChangeListener;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.content.overlays.IOverlayDataStore;
import pl.welnelix.gdynia.android.content.overlays.IOverlayView;
import pl.welnelix.gdynia.android.content.overlays.OverlayFactory;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.Tile;
import pl.welnelix.gdynia.android.folioview.view.ScrollView2D;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.model.ScrollPosition;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.signal.ChangeSignalMessage;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.CollectionUtils;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;
import pl.welnelix.gdynia.android.utils.factories.ViewFactory;

/**
 * Controls a single content view for an article inside the FolioView scroller. Handles loading and layout of content assets
 * for a tile (based on the scroll position and the tile bounds).
 */
public class ArticleContentViewController implements IOverlayDataStore, ScrollView2D.ScrollListener {
	/**
	 * Created once in initContentViews. Every tile asset and overlay view is added to this view
	 * and removed from it.
	 */
	private ScrollView2D _scrollView = null;
    /**
     * Descriptor used to build tiles before the manifest is loaded. updateContent sets it to null
     * once the real model is in place, and tile creation builds overlays only while it is null.
     */
    private ArticleDescriptor _cachedArticle = null;
    /**
     * Filled lazily by getArticleTiles. It is reset to null when cached tiles can't be reused, so
     * the next call rebuilds the list from the current model.
     */
    private List<Tile> _articleTiles = null;
	/**
	 * Tiles whose asset has been handled, keyed by tile index. createAndPlaceTile checks this so
	 * that no tile is built twice.
	 */
	private final SparseArray<Tile> _loadedTiles = new SparseArray<Tile>();
	/**
	 * Content view per tile. A key can map to null when the content factory returned nothing, and
	 * the tile still counts as handled.
	 */
	private final Map<Tile, IContent> _assetViews = new HashMap<Tile, IContent>();
    /**
     * Overlay views together with a reference count, because createAndPlaceOverlay can be asked
     * again for an overlay that is already placed.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<Overlay, OverlayContentRef>();
    /**
     * One ready handler per tile. It is registered on the first lifecycle call for that tile and
     * removed when the tile exits far.
     */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<Tile, ContentReadyHandler>();
    /**
     * Tiles whose content the ready handler has shown. Keeping this set means showContent and
     * hideContent act only once for each change.
     */
    private final Set<Tile> _visibleTiles = new HashSet<Tile>();
	/**
	 * Tile indices that were visible at the last position change. They are diffed against the new
	 * range to decide which tiles get exit calls.
	 */
	private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
	/**
	 * 0 means this is the focus article. MAX_VALUE is used when the controller is disabled.
	 */
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	/**
	 * Null until updateWindowSize first runs. getTileIndex and setContentLifecycle read it
	 * directly, so they rely on that call having happened first.
	 */
	private WindowSize _windowSize = null;
    /**
     * Inclusive first and last tile indices granted to this article. They are written by the
     * window-size call in updateWindowSize.
     */
    private final int[] _windowTileRange = { -1, -1 };

	@Inject AnalyticsFolioController _analyticsFolioController;
	@Inject ContentFactory _contentFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject MemoryManager _memoryManager;
	@Inject OverlayFactory _overlayFactory;
	@Inject SignalFactory _signalFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject ViewFactory _viewFactory;

	private final Article _article;
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
    /**
     * Reads the anchor once per dispatch through getAndResetNamedAnchor and sends it to every
     * loaded HTML tile view. Other content types and other senders are ignored.
     */
    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<String> message) {
            Object sender = message.getSender();

            if (sender instanceof Article) {
                String anchor = ((Article) sender).getAndResetNamedAnchor();

                for (Tile t : _assetViews.keySet()) {
                    IContent viewContent = _assetViews.get(t);
                    if (viewContent instanceof HtmlAssetView) {
                        ((HtmlAssetView) viewContent).navToNamedAnchor(anchor);
                    }
                }
            }
        }
    };
    /**
     * Runs for every scroll position change on the article, whoever set it. It diffs the visible
     * tiles, decides whether lifecycle windows must be recomputed, and re-syncs the scroll view
     * when the change came from outside this controller.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			boolean reloadNeeded = false;
			ScrollPosition oldPosition = message.getOldValue();
			ScrollPosition newPosition = message.getNewValue();

			// Visibility diffing runs only when the index window differs between the old and new
			// positions.
			if(!oldPosition.equalsIntervalIndexWindow(newPosition))
				handleImmediateVisibilityChange(oldPosition, newPosition);

			switch(newPosition.getOptions()) {
			case NONE:
				boolean lifecycleUpdateNeeded;
				// A smooth-scrolling article invalidates on any change in the visible window. A
				// snapping article invalidates only when the focus tile changes; for example,
				// focus 2 staying at 2 while only the pixel offset moves causes no invalidation.
				if(_articleIsSmoothscrolling)
					lifecycleUpdateNeeded = !oldPosition.equalsIntervalIndexWindow(newPosition);
				else
					lifecycleUpdateNeeded = oldPosition.getFocusIndex() != newPosition.getFocusIndex();

				if(!lifecycleUpdateNeeded)
					break;
				// falls through
			case FORCE_LIFECYCLE_UPDATE:
				_memoryManager.onLifecycleWindowsInvalidated();
				break;
			// Unlike the other cases, this option also resets the zoom, which happens at the end
			// after any re-scroll.
			case FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE:
				reloadNeeded = true;
				_memoryManager.onLifecycleWindowsInvalidated();
				break;
			default:
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unrecognized ScrollPositionOptions: %s", newPosition.getOptions().toString());
				break;
			}

            // Changes posted by this controller already match what the view shows. Only changes
            // from elsewhere stop the running animation and jump the view to the new offset.
            if(message.getSender() != ArticleContentViewController.this) {
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }

            if(reloadNeeded) {
				setContentScaleToDefault();
			}
		}
	};
    /**
     * When this is set for an HTML article, each tile is laid out at this size instead of its own
     * bounds. When it is set for a non-HTML article, createAndPlaceTile builds nothing.
     */
    private final Dimension _scaleHtmlArticlesToFillDimension;
	/**
	 * Overlays that have already received a lifecycle call in the current round.
	 * onLifecycleUpdateStarting clears it, so a shared overlay gets one call per round.
	 */
	private final Set<Overlay> _previouslyLoadedOverlays;
	/**
	 * Overlays already counted by addMemoryEstimate in this round, so a shared overlay is charged
	 * to the memory manager only once.
	 */
	private final Set<Overlay> _previouslyEstimatedOverlays;

	private final Context _context;
	private final boolean _isHtmlArticle;
	private boolean _articleIsHorizontal;
	private boolean _articleIsSmoothscrolling;

	public ArticleContentViewController(final Article article, ArticleDescriptor cachedArticle, final Context context, final int distanceFromFocusArticle,
			final boolean visibleToUser, final float initialScale, final Dimension scaleHtmlArticlesToFillDimension) {
		// cachedArticle and scaleHtmlArticlesToFillDimension may be null; only article and context
		// are required.
		if (article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}
        // Injection has to happen first, because the lines below already call _folioViewUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
        _cachedArticle = cachedArticle;
		_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
		_articleIsHorizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle) == LayoutType.HORIZONTAL;
		_context = context;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
        _previouslyLoadedOverlays = new HashSet<Overlay>();
		_previouslyEstimatedOverlays = new HashSet<Overlay>();
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
		_isHtmlArticle = _folioViewUtils.isCurrentArticleHTML(_article);

		// The views are built before the signal handlers are added, so any position this
		// controller stores during its first scroll does not come back through its own handler.
		initContentViews(initialScale);
        addSignalHandlers();
	}

	/**
	 * Builds the scroll view, sizes it from the tiles and scrolls to the article's stored
	 * position. It then forces a focus and visibility pass so the tiles already on screen are
	 * built right away.
	 */
	private void initContentViews(float scale) {
		_scrollView = _viewFactory.createScrollView(_context);

		_scrollView.addScrollListener(this);

        if (_isHtmlArticle) {
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
        }

		setScrollDimensionsAndScrollBehavior(scale);
		scrollToCurrentPosition();
		// The true flag forces the focus and visibility updates even though distance and
		// visibility equal the values the constructor just stored.
		setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
	}

    /**
     * Swaps the cached model for the loaded manifest once both exist. Each loaded tile must match
     * the tile at the same list position in bounds and thumbnail. Matching tiles are re-keyed in
     * place; any mismatch drops every tile, so views are rebuilt from the new model.
     */
    void updateContent() {
        if(_article.isArticleManifestLoaded() && _cachedArticle != null) {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "CachedArticles: updateContent for %s", _article.getId());

            _cachedArticle = null;
            _articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);

            List<Tile> previousTiles = _articleTiles;
            List<Tile> nextTiles = _folioViewUtils.getCurrentArticleTiles(_article, null);
            // Reuse is tried only when both lists exist and have the same length. An empty
            // _loadedTiles passes trivially.
            boolean compat = (previousTiles != null && nextTiles != null)
                    && (previousTiles.size() == nextTiles.size());

            if(compat) { // Check that old tiles can be converted to new tiles
                for (int i = 0, s = _loadedTiles.size(); compat && (i < s); ++i) {
                    Tile oldTile = _loadedTiles.valueAt(i);
                    // Finds the old tile's position in the previous list, which gives the slot to
                    // take from the new list.
                    int oldTileIndex = previousTiles.indexOf(oldTile);
                    compat = oldTileIndex >= 0 && oldTileIndex < nextTiles.size();

                    Tile newTile = null;
                    if (compat) {
                        newTile = nextTiles.get(oldTileIndex);
                        compat = tilesAreCompatible(newTile, oldTile);

                        // setValueAt keeps the same index key and replaces only the stored tile.
                        if (compat)
                            _loadedTiles.setValueAt(i, newTile);
                    }

                    if (compat) {
                        IContent oldTileContent = _assetViews.get(oldTile);
                        // The old key is removed before the content is stored or rebuilt, so it
                        // never stays in the map alongside the new tile.
                        _assetViews.remove(oldTile);

                        if (oldTileContent != null) {
                            // Only crossfade views carry over to the new tile key; other content
                            // was built from the cached model, so it is removed, exited and made
                            // again for the new tile.
                            if (newTile != null && oldTileContent instanceof CrossfadeView) {
                                _assetViews.put(newTile, (CrossfadeView) oldTileContent);
                            } else {
                                _scrollView.removeView(oldTileContent.getView());
                                oldTileContent.getLifecycleDelegate().onExitFar();
                                // The asset is rebuilt under the new tile. Overlays are left
                                // untouched.
                                createAndPlaceTileAsset(_article, newTile);
                            }
                        }
                    }
                    else
                        break;
                }
            }

            // If any check fails, every view is dropped. Because _cachedArticle is now null,
            // getArticleTiles will rebuild the list from the loaded model.
            if(compat)
                _articleTiles = nextTiles;
            else {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Disposing cached article model because of incompatible tiles");
                _articleTiles = null;
                unloadAndRemoveAllTiles();
            }
        }

		// This runs whether or not the model was swapped.
		if(_windowSize != null && _windowSize.containsEnabledWindowLocation())
			_memoryManager.onLifecycleWindowsInvalidated();
	}

	/**
	 * Must stay balanced with removeSignalHandlers. removeContentAndDisableController and
	 * enableController call the two in turn.
	 */
	private void addSignalHandlers() {
		_article.getScrollPositionChangedSignal().add(_positionChangedHandler);
        _article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
	}

	private void removeSignalHandlers() {
        _article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
        _article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
	}

	void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
		setDistanceFromFocusArticle(distance, visibleToUser, false);
	}

	/**
	 * Leaving focus (0 to non-zero) unfocuses every tile and overlay view and clears stored
	 * overlay data. Reaching 0 focuses them all, while a move between two non-zero distances only
	 * updates the stored value. Visibility is updated afterwards in every case.
	 */
	private void setDistanceFromFocusArticle(int distance, boolean visibleToUser, boolean forceLifecycleUpdate) {
		if(distance != _distanceFromFocusArticle || forceLifecycleUpdate) {
			if(_distanceFromFocusArticle == 0 && distance != 0) {
                for(Tile tile : getArticleTiles()) {
                    IContent contentView = _assetViews.get(tile);
                    if(contentView != null)
                        contentView.getLifecycleDelegate().onUnfocus();

                    for(Overlay overlay : tile.overlays) {
                        OverlayContentRef overlayContentRef = _overlayViews.get(overlay);

                        if(overlayContentRef != null && overlayContentRef.content != null)
                            overlayContentRef.content.getLifecycleDelegate().onUnfocus();
                    }
                }

                // Data saved through storeDataForOverlay lasts only while this article has focus.
                _overlayDataStore.clear();
			}

			_distanceFromFocusArticle = distance;

            if(distance == 0) {
                for(Tile tile : getArticleTiles()) {
                    IContent contentView = _assetViews.get(tile);
                    if(contentView != null)
                        contentView.getLifecycleDelegate().onFocus();

                    for(Overlay overlay : tile.overlays) {
                        OverlayContentRef overlayContentRef = _overlayViews.get(overlay);

                        if(overlayContentRef != null && overlayContentRef.content != null)
                            overlayContentRef.content.getLifecycleDelegate().onFocus();
                    }
                }
            }
		}

		setImmediateVisibility(visibleToUser, forceLifecycleUpdate);
	}

    /**
     * Starts a new lifecycle round. Shared overlays become eligible again for one lifecycle call
     * and one memory estimate.
     */
    void onLifecycleUpdateStarting() {
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

	/**
	 * Lets the window size write the tile range around the focus tile, bounded by 0 and the last
	 * index. It then exits every loaded tile outside that range; for example, with a range of [3,
	 * 5], loaded tiles 0 and 7 are torn down.
	 */
	void updateWindowSize(WindowSize windowSize) {
		int focusIndex = _article.getScrollPosition().getFocusIndex();
        int articleEndIndex = getArticleTiles().size() - 1; // indices 0 ... size - 1

		if(_articleIsHorizontal)
			windowSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, 0, articleEndIndex);
		else
			windowSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, 0, articleEndIndex);
		
		_windowSize = windowSize;

		// Iterates over a set built from the array, because setTileExitFar removes entries from
		// _loadedTiles.
		for(Tile tile : CollectionUtils.sparseArrayToSet(_loadedTiles)) {
			if (tile.index < _windowTileRange[0] || tile.index > _windowTileRange[1])
				setTileExitFar(tile);
		}
	}

	/**
	 * Builds the tile at the location if needed, then charges its content and its not-yet-counted
	 * overlays to the memory manager. It returns false when an add is refused, after undoing that
	 * location's additions. Locations that map to no tile return true.
	 */
	boolean addMemoryEstimate(WindowLocation location) {
        List<Tile> articleTiles = getArticleTiles();
        int tileIndex = getTileIndex(location);

        if(tileIndex >= 0 && tileIndex < articleTiles.size()) {
            Tile targetTile = articleTiles.get(tileIndex);
            IContentLifecycle.LifecycleState nextLifecycleState = location.getLifecycleState();

            createAndPlaceTile(targetTile, true);

            IContent tileContent = _assetViews.get(targetTile);
            // A refused tile asset is passed back to removeContent with the same location and
            // state.
            if(tileContent != null && !_memoryManager.addContent(tileContent, location, nextLifecycleState)) {
                _memoryManager.removeContent(tileContent, location, nextLifecycleState);
                return false;
            }

            boolean tileSuccessful = true;
            List<Overlay> loadedOverlays = new ArrayList<Overlay>();

            for(Overlay overlay : targetTile.overlays) {
                if(!_previouslyEstimatedOverlays.contains(overlay)) {
                    loadedOverlays.add(overlay);
                    OverlayContentRef refcount = _overlayViews.get(overlay);

                    if(refcount != null && refcount.content != null) {
                        if(!_memoryManager.addContent(refcount.content, location, nextLifecycleState)) {
                            tileSuccessful = false;
                            break; // ... and tileSuccessful = false which removes loaded overlays
                        }
                    }
                }
            }

            // On failure, every overlay added by this call is taken back, including the one that
            // was refused. On success they are marked, so later tiles that share them are not
            // charged again.
            if(!tileSuccessful) {
                for (Overlay overlay : loadedOverlays) {
                    OverlayContentRef refcount = _overlayViews.get(overlay);

                    if (refcount != null && refcount.content != null)
                        _memoryManager.removeContent(refcount.content, location, nextLifecycleState);
                }
            }
            else {
                for (Overlay overlay : loadedOverlays)
                    _previouslyEstimatedOverlays.add(overlay);
            }

            return tileSuccessful;
        }

        return true;
    }

	/**
	 * Applies a lifecycle state to the tile mapped from a window location. For the focus article
	 * when it smooth-scrolls, tiles inside the visible index range are raised to IN_VIEW, and so
	 * is any tile at the IN_VIEW location. Locations that are unmapped or out of range are only
	 * logged.
	 */
	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {
        List<Tile> articleTiles = getArticleTiles();
		int focusIndex = _article.getScrollPosition().getFocusIndex();
		int tileIndex = getTileIndex(location);
		WindowLocation centerLocation = _windowSize.getCenterLocation();

		if(tileIndex == -1) {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
					_article.getIndex(), focusIndex, location, lifecycleState, centerLocation);
		}
		else if(tileIndex >= 0 && tileIndex < articleTiles.size()) {
			if(_articleIsSmoothscrolling && (_distanceFromFocusArticle == 0) && tileIndex >= _article.getScrollPosition().getFirstIndex() &&
                    tileIndex <= _article.getScrollPosition().getLastIndex()) {
				DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling",
						_article.getIndex(), tileIndex);
				lifecycleState = IContentLifecycle.LifecycleState.IN_VIEW;
			}
			else if(location == WindowLocation.IN_VIEW) {
				lifecycleState = IContentLifecycle.LifecycleState.IN_VIEW;
			}

			setTileLifecycleState(articleTiles.get(tileIndex), lifecycleState, location);
		}
		else {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
					_article.getIndex(), tileIndex, focusIndex, location, lifecycleState, centerLocation);
		}
	}

	/**
	 * Maps a window location to a tile index relative to the focus index. Requires the window size to be known.
	 * Returns -1 if the window location is not mapped to a tile.
	 */
	private int getTileIndex(WindowLocation closeWindowLocation) {
		// Offsets are taken relative to the center location. For example, in a vertical article
		// with focus 5, if the center's distance from in-view is 1 and NEAR_DOWN's is 2, the
		// result is 5 + (2 - 1) = 6.
		int focusIndex = _article.getScrollPosition().getFocusIndex();
		WindowLocation centerLocation = _windowSize.getCenterLocation();

		switch(closeWindowLocation) {
		case IN_VIEW:
			return focusIndex;
		case NEAR_DOWN:
		case NEAR_UP:
		case FAR_DOWN:
		case FAR_UP:
			// A horizontal article has no tiles at the vertical locations.
			if(_articleIsHorizontal)
				return -1;
			else
				return focusIndex + (closeWindowLocation.getDistanceFromInView() - centerLocation.getDistanceFromInView());
		case NEAR_LEFT:
		case NEAR_RIGHT:
		case FAR_LEFT:
		case FAR_RIGHT:
			if(_articleIsHorizontal)
				return focusIndex + (closeWindowLocation.getDistanceFromInView() - centerLocation.getDistanceFromInView());
			else if(_windowSize.getCenterLocation() == closeWindowLocation)
				return focusIndex;
			else
				return -1;
		default:
			// A location not covered by the cases throws instead of mapping to a wrong tile.
			throw new IllegalArgumentException("Unhandled window location " + closeWindowLocation);
		}
	}

	/**
	 * Every loading state first builds the tile with its overlays and then sends the matching
	 * lifecycle call. EXIT_FAR and OUTSIDE tear the tile down, and any other state does nothing.
	 */
	private void setTileLifecycleState(Tile targetTile, IContentLifecycle.LifecycleState lifecycleState, WindowLocation location) {
		switch(lifecycleState) {
		case EXIT_FAR:
		case OUTSIDE:
			setTileExitFar(targetTile);
			break;
		case FAR:
			createAndPlaceTile(targetTile, true);
			setTileFar(targetTile, location);
			break;
		case IN_VIEW:
			createAndPlaceTile(targetTile, true);
			setTileInView(targetTile);
			break;
		case NEAR:
			createAndPlaceTile(targetTile, true);
			setTileNear(targetTile, location);
			break;
		default:
			break;
		}
	}

	void setImmediateVisibility(boolean visibleToUser) {
		setImmediateVisibility(visibleToUser, false);
	}

	/**
	 * On becoming visible, unloaded tiles in the visible index range are built (with overlays only
	 * when no cached model is in use) and told they entered the screen. On becoming hidden, only
	 * loaded tiles in that range are told they exited. Indices past the end of the tile list are
	 * skipped.
	 */
	private void setImmediateVisibility(boolean visibleToUser, boolean forceUpdate) {
		if((_visibleToUser != visibleToUser) || forceUpdate) {
			_visibleToUser = visibleToUser;

			ScrollPosition scrollPosition = _article.getScrollPosition();
			int currIdx = scrollPosition.getFirstIndex();
			int endIdx = scrollPosition.getLastIndex();
            List<Tile> articleTiles = getArticleTiles();

			if(_visibleToUser) {
				for(; currIdx <= endIdx && currIdx < articleTiles.size(); ++currIdx) {
					Tile tile = articleTiles.get(currIdx);

					if(_loadedTiles.get(currIdx) == null)
						createAndPlaceTile(tile, (_cachedArticle == null));

					tileImmediateScreenEnter(tile);
				}
			} else {
				for(; currIdx <= endIdx && (currIdx < articleTiles.size()); ++currIdx) {
					Tile tile = articleTiles.get(currIdx);

					if(_loadedTiles.get(currIdx) != null)
						tileImmediateScreenExit(tile);
				}
			}
		}
	}

	/**
	 * Handlers are removed first, so position changes made during teardown no longer reach this
	 * controller. Focus is dropped next, which unfocuses the views, and only then are the views
	 * destroyed.
	 */
	void removeContentAndDisableController() {
        removeSignalHandlers();

		if(_windowSize != null)
			_windowSize.setLocationsToDisabled();

		setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
		unloadAndRemoveAllTiles();
		setContentScaleToDefault();
	}

	/**
	 * Re-attaches the handlers and restores the scroll offset. Tiles are rebuilt later by
	 * lifecycle and visibility calls.
	 */
	void enableController() {
		addSignalHandlers();
		scrollToCurrentPosition();
	}

	public void setContentScaleToDefault() {
		if (_scrollView != null) {
			_scrollView.setScaleToDefault();
		}
	}

	List<Tile> getArticleTiles() {
		if(_articleTiles == null)
			_articleTiles = _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle);

		return _articleTiles;
	}

	/**
	 * Along the scroll axis, the content size is the sum of the tile widths or heights, or the
	 * page size times the tile count when HTML tiles are stretched to a fixed size. The other axis
	 * uses the page dimension. Each zoom factor is content size divided by page size, capped at
	 * the tile count; for example, 3 tiles of width 1024 on a 1024-wide page give min(3072/1024,
	 * 3) = 3.0.
	 */
	private void setScrollDimensionsAndScrollBehavior(final float scale) {
        Dimension dimens =
                (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) ?
                _scaleHtmlArticlesToFillDimension :
                _folioViewUtils.getCurrentArticleDimensions(_article, _cachedArticle);

		LayoutType articleLayoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);
		int contentWidth, contentHeight;
		int maxHChunks;
		int maxVChunks;
        List<Tile> articleTiles = getArticleTiles();

		if (articleLayoutPolicy == LayoutType.HORIZONTAL) {
			contentHeight = dimens.height;

			if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
                contentWidth = dimens.width * articleTiles.size();
			} else {
				contentWidth = 0;
                for(Tile tile : articleTiles)
					contentWidth += tile.bounds.width();
			}

            maxHChunks = articleTiles.size();
			maxVChunks = 1;
		} else {
			contentWidth = dimens.width;

			if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
				contentHeight = dimens.height;
			} else {
				contentHeight = 0;
				for (Tile tile : articleTiles) {
                    contentHeight += tile.bounds.height();
                }
			}

			maxHChunks = 1;
            maxVChunks = articleTiles.size();

			// In the vertical case, disable _vertical_ overscrolling
			_scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
		}

		float maxHZoomFactor = Math.min(((float)contentWidth)/dimens.width, maxHChunks);
		float maxVZoomFactor = Math.min(((float)contentHeight)/dimens.height, maxVChunks);

		ScrollView2D.SnappingType snappingPolicy = ScrollView2D.SnappingType.NONE;

		// Per-tile snapping only applies when the article is not smoothscrolling.
		if(!_articleIsSmoothscrolling)
			snappingPolicy = (articleLayoutPolicy == LayoutType.HORIZONTAL) ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.VERTICAL_ONLY;

		_scrollView.setDimensionsOfScrollableContent(snappingPolicy, dimens.width, maxHZoomFactor, dimens.height, maxVZoomFactor);
		_scrollView.setVerticalScrollBarEnabled(true);
		_scrollView.setHorizontalScrollBarEnabled(false);
		// The starting scale is applied to one page scaled by it. For example, 1024x768 at 0.5
		// gives a 512x384 rectangle.
		final int xt = Math.round(dimens.width * scale);
		final int yt = Math.round(dimens.height * scale);
        _scrollView.setScalingFactor(scale, scale, new Rect(0, 0, xt, yt), true);
	}

	/**
	 * Normalizes the article's stored position first, then scrolls along the article's axis only.
	 */
	private void scrollToCurrentPosition() {
        updateArticlePosition();

        int posStart = _article.getScrollPosition().getPixelOffset();
		int startX = _articleIsHorizontal ? posStart : 0;
		int startY = !_articleIsHorizontal? posStart : 0;

		_scrollView.scrollToScaledPosition(startX, startY);
	}

	/**
	 * Derives a focus index from the stored pixel offset using the folio page size along the
	 * article's axis. Smooth-scrolling articles move to the next tile once past half a page:
	 * offset 1600 with 1024-pixel pages gives 1 + (576 > 512 ? 1 : 0) = 2. The result is capped at
	 * the last tile index.
	 */
	private void updateArticlePosition() {
		ScrollPosition oldScrollPosition = _article.getScrollPosition();
        int pixelOffset = oldScrollPosition.getPixelOffset();

		Dimension folioDimens = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
        int assumedPixelsPerScrollIndex = _articleIsHorizontal ? folioDimens.width : folioDimens.height;

		// Convert 0th-index pixel offset based on smoothscroll policy
		boolean smoothscrollPolicyResnap = false;
        int expectedFocusIndex = oldScrollPosition.getFocusIndex();
        // If a snapping article's offset doesn't point at its stored focus, the offset is rescaled
        // through the other folio dimension. For example, on a horizontal 1024x768 folio with
        // stored focus 2, offset 1536 becomes (1536 / 768) * 1024 = 2048, which gives focus 2.
        if(!_articleIsSmoothscrolling && (pixelOffset / assumedPixelsPerScrollIndex != expectedFocusIndex)) {
			int maxDim = !_articleIsHorizontal ? folioDimens.width : folioDimens.height;
            pixelOffset = (pixelOffset / maxDim) * assumedPixelsPerScrollIndex;
			smoothscrollPolicyResnap = true;
		}

		int focusIndex = (pixelOffset/assumedPixelsPerScrollIndex) + ((_articleIsSmoothscrolling && (pixelOffset % assumedPixelsPerScrollIndex) > (assumedPixelsPerScrollIndex / 2)) ? 1 : 0);
		focusIndex = Math.min(focusIndex, _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle).size() - 1);

        // A new position is stored only when the focus changed or a resnap happened. The visible
        // range is widened to include the focus, and this controller is the sender, so its own
        // handler does not scroll the view again.
        if(oldScrollPosition.getFocusIndex() != focusIndex || smoothscrollPolicyResnap)
            _article.setScrollPosition(new ScrollPosition(pixelOffset, Math.min(oldScrollPosition.getFirstIndex(), focusIndex), Math.max(oldScrollPosition.getLastIndex(), focusIndex), focusIndex), this, false);
	}

    /**
     * Turns each scroll of the view into a scroll position on the article. The chunks at the
     * leading and trailing viewport edges become the first and last indices, and the scroll offset
     * becomes the pixel offset.
     */
    @Override
    public void onScrollChanged(final View v, int x, int y, final int oldx, final int oldy) {
        int firstChunkIdx, lastChunkIdx, offset;

        if(_articleIsHorizontal) {
            firstChunkIdx = ((ScrollView2D)v).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            lastChunkIdx = ((ScrollView2D)v).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
            offset = x;
        }
        else {
            firstChunkIdx = ((ScrollView2D)v).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
            lastChunkIdx = ((ScrollView2D)v).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
            offset = y;
        }

        // Clamps the first index so the range is never inverted.
        if (firstChunkIdx > lastChunkIdx)
            firstChunkIdx = lastChunkIdx;

        // Move the focus index onto the visible chunks when the view has scrolled past it on either side.
        int focusIndex = _article.getScrollPosition().getFocusIndex();

        // For example, with focus 2: visible 3..4 gives focus 3, visible 0..1 gives focus 1, and
        // visible 1..3 leaves the focus at 2.
        if(firstChunkIdx >= focusIndex && lastChunkIdx > focusIndex)
            focusIndex = firstChunkIdx;
        else if(firstChunkIdx < focusIndex && lastChunkIdx <= focusIndex)
            focusIndex = lastChunkIdx;

        // Posting with this controller as sender makes the position handler skip the re-scroll, so
        // the view is not driven back onto itself.
        _article.setScrollPosition(new ScrollPosition(offset, firstChunkIdx, lastChunkIdx, focusIndex), this, false); // Scroll updates focusIndex
    }

	/**
	 * Indices newly inside the visible range get an enter call, with the tile built first if
	 * needed. Indices that were visible last time but not now get an exit call. For example, old
	 * 2..3 and new 3..4: tile 4 enters, tile 2 exits, and tile 3 gets nothing.
	 */
	private void handleImmediateVisibilityChange(ScrollPosition oldScrollPosition, ScrollPosition newScrollPosition) {
		// Diff the previously visible tile set against the new visible range and notify the difference

		Set<Integer> oldIndexWindow = (Set<Integer>)_lastVisibleWindowSet.clone();

        Range<Integer> startDiffVisibleIdxRange = Range.closed(oldScrollPosition.getFirstIndex(), oldScrollPosition.getLastIndex());
		_lastVisibleWindowSet.clear();
        List<Tile> articleTiles = getArticleTiles();

		// Visibility enter or reenter (OnEnter)
		for(int newTileIdx = newScrollPosition.getFirstIndex(); newTileIdx <= newScrollPosition.getLastIndex() && newTileIdx < articleTiles.size(); ++newTileIdx) {
			oldIndexWindow.remove(newTileIdx);
			_lastVisibleWindowSet.add(newTileIdx);

			if (!startDiffVisibleIdxRange.contains(newTileIdx)) {
                Tile visibleTile = articleTiles.get(newTileIdx);

				if(_loadedTiles.get(newTileIdx) == null)
					createAndPlaceTile(visibleTile, _cachedArticle == null);

				tileImmediateScreenEnter(visibleTile);
			}
		}

        // Visibility exit (OnExit)
        for(Integer oldVisibleIdx : oldIndexWindow) {
            Tile exitedTile = articleTiles.get(oldVisibleIdx);

            if(_loadedTiles.get(oldVisibleIdx) != null)
                tileImmediateScreenExit(exitedTile);
        }
	}

	/**
	 * The first newly built overlay is appended at the top of the child list, since its index is
	 * -1. Each later one is inserted at the index where the previous one landed, pushing that one
	 * up, so the first overlay in the list ends highest.
	 */
	private void createAndPlaceTileOverlays(Tile tile) {
		int maxZIndex = -1;
		// Overlays are placed in reverse data order, each at the z index of the previously placed one.
		for (int i = tile.overlays.size() - 1; i >= 0; i--) {
			Overlay overlay = tile.overlays.get(i);
			int overlayIndex = createAndPlaceOverlay(_article, overlay, maxZIndex);
			maxZIndex = (overlayIndex == -1) ? maxZIndex : overlayIndex;
		}
	}

	/**
	 * Builds nothing for non-HTML articles when a fill dimension is set. Otherwise it builds the
	 * asset once per tile index and, if asked, the overlays too.
	 */
	private void createAndPlaceTile(Tile tile, boolean createOverlays) {
        if (!(_scaleHtmlArticlesToFillDimension != null && !_isHtmlArticle)) {
            if (_loadedTiles.get(tile.index) == null) {
                createAndPlaceTileAsset(_article, tile);

                if (createOverlays) {
                    createAndPlaceTileOverlays(tile);
                }

                // Recorded even when the factory returned null, so the index is not retried.
                _loadedTiles.put(tile.index, tile);
            }
        }
	}

	private void setTileInView(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) InView: %s",
                _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

        IContent tileContent = _assetViews.get(tile);
		if(tileContent != null)
			tileContent.getLifecycleDelegate().onInView();
		
		// Analytics receive the asset view, which may be null.
		_analyticsFolioController.updateAnalyticsContentInformation(_article, _cachedArticle, _isHtmlArticle, tileContent);

		// Overlays already handled in this round are skipped, so an overlay shared with another
		// tile gets only one lifecycle call.
		for(Overlay overlay : tile.overlays) {
			if(!_previouslyLoadedOverlays.contains(overlay)) {
                OverlayContentRef contentRef = _overlayViews.get(overlay);

                if(contentRef != null && contentRef.content != null)
                    contentRef.content.getLifecycleDelegate().onInView();

				_previouslyLoadedOverlays.add(overlay);
			}
		}

		// A handler is registered only if the tile has none yet.
		registerReadyListeners(tile, WindowLocation.IN_VIEW);
	}

	private void setTileNear(Tile tile, WindowLocation location) {
		// The sub-priority within the window is passed to the asset and overlays as their
		// distance.
		final int distance = location.getSubPriorityWithinWindow();
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
				_article.getId(), _article.getIndex(), tile.index, location, tile.content.uri, distance);
		IContent contentView = _assetViews.get(tile);

		if(contentView != null)
			contentView.getLifecycleDelegate().onNear(distance, location);

		for(Overlay overlay : tile.overlays) {
			if(!_previouslyLoadedOverlays.contains(overlay)) {
                OverlayContentRef contentRef = _overlayViews.get(overlay);

                if(contentRef != null)
                    contentRef.content.getLifecycleDelegate().onNear(distance, location);

				_previouslyLoadedOverlays.add(overlay);
			}
		}

		registerReadyListeners(tile, location);
	}

	private void setTileFar(Tile tile, WindowLocation location) {
		final int distance = location.getSubPriorityWithinWindow();
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
				_article.getId(), _article.getIndex(), tile.index, location, tile.content.uri, distance);
		IContent contentView = _assetViews.get(tile);

		if(contentView != null)
			contentView.getLifecycleDelegate().onFar(distance, location);

		for(Overlay overlay : tile.overlays) {
			if(!_previouslyLoadedOverlays.contains(overlay)) {
                OverlayContentRef contentRef = _overlayViews.get(overlay);

                if(contentRef != null)
                    contentRef.content.getLifecycleDelegate().onFar(distance, location);

				_previouslyLoadedOverlays.add(overlay);
			}
		}

		registerReadyListeners(tile, location);
	}

	/**
	 * Only tiles with an entry in _assetViews are torn down. The ready handler goes first, then
	 * the asset, and then one reference to each overlay is released.
	 */
	private void setTileExitFar(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ExitFar: %s", _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		if(_assetViews.containsKey(tile)) {
			unregisterReadyListeners(tile);
			removeAndUnloadTileAsset(tile);
			
			for(Overlay overlay : tile.overlays)
				removeAndUnloadOverlay(overlay);
				
			_loadedTiles.remove(tile.index);
		}
	}

	/**
	 * Only content that implements OnImmediateScreenChangeListener is notified. Overlays are
	 * notified regardless of their reference count.
	 */
	private void tileImmediateScreenEnter(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateEnter: %s",
				_article.getId(), _article.getIndex(), tile.index, tile.content.uri);
        IContent viewContent = _assetViews.get(tile);

		if(viewContent != null && viewContent instanceof OnImmediateScreenChangeListener)
			((OnImmediateScreenChangeListener)viewContent).onImmediateScreenEnter();

		for(Overlay overlay : tile.overlays) {
            OverlayContentRef contentRef = _overlayViews.get(overlay);

            if(contentRef != null && contentRef.content instanceof OnImmediateScreenChangeListener)
                ((OnImmediateScreenChangeListener)contentRef.content).onImmediateScreenEnter();
		}
	}

	private void tileImmediateScreenExit(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateExit: %s", _article.getId(), _article.getIndex(), tile.index, tile.content.uri);
        IContent viewContent = _assetViews.get(tile);

		if(viewContent != null && viewContent instanceof OnImmediateScreenChangeListener)
			((OnImmediateScreenChangeListener)viewContent).onImmediateScreenExit();

		for(Overlay overlay : tile.overlays) {
            OverlayContentRef contentRef = _overlayViews.get(overlay);

            if(contentRef != null && contentRef.content instanceof OnImmediateScreenChangeListener)
                ((OnImmediateScreenChangeListener)contentRef.content).onImmediateScreenExit();
		}
	}

	/**
	 * Exits every tile that has an asset entry, using a copied key array because exiting removes
	 * map entries. Anything still held afterwards is logged as an error and dropped, with ready
	 * handlers disabled before they are cleared.
	 */
	void unloadAndRemoveAllTiles() {
        _previouslyLoadedOverlays.clear();
        Tile[] allUnloadedTiles = new Tile[_assetViews.size()];
        _assetViews.keySet().toArray(allUnloadedTiles);

        for(Tile t : allUnloadedTiles)
			setTileExitFar(t);

		// Force cleanup of anything left behind
		if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() || _loadedTiles.size() != 0 || !_contentReadyHandlers.isEmpty() || !_visibleTiles.isEmpty()) {
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Article controller failed to cleanup and remove all content. %d / %s - %d/%d/%d/%d/%d",
                            _article.getIndex(), _article.getId(),
                            _assetViews.size(), _overlayViews.size(), _loadedTiles.size(), _contentReadyHandlers.size(), _visibleTiles.size());

			_assetViews.clear();
            _overlayViews.clear();
			_loadedTiles.clear();

            for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
		}
	}

	/* Creates a new tile's asset view only if it does not already exist. Places the created view
	 * into container layout at the position and scaling determined by the tile's bounds.
	 */
	private void createAndPlaceTileAsset(final Article article, Tile tile) {
		if (!_assetViews.containsKey(tile)) {
			IContent contentView = _contentFactory.contentForTile(article, tile, _context);
			_assetViews.put(tile, contentView);

			if (contentView != null) {

                if(!_isHtmlArticle) {
                    // Non-HTML views start with this controller as a visibility blocker.
                    // showContent lifts it when the tile is ready.
                    contentView.getLifecycleDelegate().addVisibilityBlocker(this);
                }

				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
				View viewToAdd = contentView.getView();

                // The accessibility label uses a 1-based page number. For example, tile index 0 of
                // an article titled "Cover" becomes "Cover, " plus the page label and " 1";
                // without a title, only the label and number are used.
                int pageNumber = tile.index + 1;
                String locValue = _context.getString(R.string.content_description_page);
                String articleTitle = _article.getTitle();
                String contentDesc = (articleTitle != null && !articleTitle.isEmpty()) ? (articleTitle + ", " + locValue + " " + pageNumber) : (locValue + " " + pageNumber);
                viewToAdd.setContentDescription(contentDesc);

                RelativeLayout.LayoutParams layoutParams;

                if(_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
                    layoutParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
                    layoutParams.leftMargin = tile.bounds.left;
                    layoutParams.topMargin = tile.bounds.top;
                }
                else {
                    layoutParams = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
                    layoutParams.leftMargin = tile.bounds.left;
                    layoutParams.topMargin = tile.bounds.top;
                }

                // Inserting at index 0 keeps tile assets beneath every overlay already in the
                // content view.
                _scrollView.addView(viewToAdd, 0, layoutParams);

				// A view created while this is the focus article is focused immediately, because
				// the focus pass in setDistanceFromFocusArticle only reached views that existed at
				// that time.
				if(_distanceFromFocusArticle == 0 && !contentView.getLifecycleDelegate().isFocused())
					contentView.getLifecycleDelegate().onFocus();
			}
		}
	}

	private void removeAndUnloadTileAsset(Tile tile) {
		if (_assetViews.containsKey(tile)) {
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
			IContent contentView = _assetViews.get(tile);
			if (contentView != null) {
				_scrollView.removeView(contentView.getView());
				contentView.getLifecycleDelegate().onExitFar();
			}

			_assetViews.remove(tile);
		}
	}

	// Returns the z index of the overlay's view, or -1 if no view was placed
	private int createAndPlaceOverlay(final Article article, Overlay overlay, int zIndex) {
		// -1 means append; any lower value is rejected.
		if (zIndex < -1) {
			throw new IllegalArgumentException("Unsupported z level " + zIndex);
		}

		if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
            overlayContentRef.refCount += 1;

			zIndex = _scrollView.getContentView().indexOfChild(overlayContentRef.content.getView());
		} else {
			Orientation orientationType = _folioViewUtils.getCurrentFolioOrientation(_article.getFolio());
			IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay, this, orientationType);

			// Use the newly created content if present
			if (overlayView == null) {
				zIndex = -1;
			} else {
                Rect closeBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _article);

                if(closeBounds == null) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, orientationType.toString());
                    zIndex = -1;
                }
                else {
                    View viewToAdd = overlayView.getView();

                    // Every overlay, for HTML and non-HTML articles alike, starts blocked until
                    // its tile's ready handler shows it.
                    overlayView.getLifecycleDelegate().addVisibilityBlocker(this);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(closeBounds.width(), closeBounds.height());
                    layoutParams.leftMargin = closeBounds.left;
                    layoutParams.topMargin = closeBounds.top;
                    viewToAdd.setLayoutParams(layoutParams);

                    zIndex = (zIndex == -1) ? _scrollView.getContentView().getChildCount() : zIndex;
                    _scrollView.addView(viewToAdd, zIndex);

                    if(_distanceFromFocusArticle == 0 && !overlayView.getLifecycleDelegate().isFocused())
                        overlayView.getLifecycleDelegate().onFocus();

                    OverlayContentRef overlayContentRef = new OverlayContentRef(overlayView);
                    _overlayViews.put(overlay, overlayContentRef);
                }
			}
		}

		return zIndex;
	}

	/**
	 * Drops one reference. When the count reaches zero, the view is removed and told it exited
	 * far. Unknown overlays are ignored.
	 */
	private void removeAndUnloadOverlay(Overlay overlay) {
		if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
            overlayContentRef.refCount -= 1;

			if(overlayContentRef.refCount < 1) {
                IOverlayView overlayView = overlayContentRef.content;
				_scrollView.removeView(overlayView.getView());
				_overlayViews.remove(overlay);
				overlayView.getLifecycleDelegate().onExitFar();
			}
		}
	}

	/**
	 * Two tiles match when their bounds are equal and, if both have a browse thumbnail, the
	 * thumbnails share size, class and URI. A missing thumbnail on either side does not block the
	 * match.
	 */
	static boolean tilesAreCompatible(Tile tile1, Tile tile2) {
        return  tile1.bounds.equals(tile2.bounds) &&
                (tile1.browseThumbnail == null || tile2.browseThumbnail == null ||
                        (tile1.browseThumbnail.size.equals(tile2.browseThumbnail.size) &&
                                tile1.browseThumbnail.getClass().equals(tile2.browseThumbnail.getClass()) &&
                                tile1.browseThumbnail.uri.equals(tile2.browseThumbnail.uri)));
    }

    /**
     * Builds a handler over the tile's asset and its placed overlays, waiting for the FULL ready
     * state. Its callbacks get the tile back as context and look up the tile's current asset when
     * they fire.
     */
    private void registerReadyListeners(final Tile tile, final WindowLocation windowLocation) {
        if(!_contentReadyHandlers.containsKey(tile)) {
            IContent contentView = _assetViews.get(tile);
            List<IContent> readyableContent = new ArrayList<IContent>();
            if(contentView != null)
                readyableContent.add(contentView);

            for(Overlay overlay : tile.overlays) {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if(contentRef != null)
                    readyableContent.add(contentRef.content);
            }

            ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object context) {
                    Tile tileT = (Tile) context;
                    showContent(tileT, _assetViews.get(tileT));
                }

                @Override
                public void onHideContent(Object context) {
                    Tile tileT = (Tile) context;
                    hideContent(tileT, _assetViews.get(tileT));
                }
            };

            ContentReadyHandler readyHandler = new ContentReadyHandler(tile, readyableContent, listener, IContentLifecycle.ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, readyHandler);
        }
    }

    private void unregisterReadyListeners(Tile tile) {
        // Disables and drops the handler, and forgets whether the tile was shown, so a later
        // registration starts fresh.
        ContentReadyHandler tileReadyHandler = _contentReadyHandlers.remove(tile);

        if(tileReadyHandler != null)
            tileReadyHandler.setEnabled(false);
        _visibleTiles.remove(tile);
    }

    /**
     * Lifts this controller's blocker from the asset (non-HTML only, matching where it was added)
     * and from every placed overlay. This happens once per tile until it is hidden again.
     */
    private  void showContent(Tile tile, IContent contentView) {
        if(!_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER, "showContent: tile=%d, article=%d", tile.index, _article.getIndex());
            _visibleTiles.add(tile);

            if(contentView != null && !_isHtmlArticle) {
                contentView.getLifecycleDelegate().removeVisibilityBlocker(this);
            }

            for(Overlay overlay : tile.overlays) {
                OverlayContentRef contentRef = _overlayViews.get(overlay);

                if(contentRef != null && contentRef.content != null) {
                    contentRef.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }
        }
    }

    private void hideContent(Tile tile, IContent contentView) {
        if(_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER, "hideContent: tile=%d, article=%d", tile.index, _article.getIndex());
            _visibleTiles.remove(tile);

            if (contentView != null && !_isHtmlArticle)
                contentView.getLifecycleDelegate().addVisibilityBlocker(this);

            for (Overlay overlay : tile.overlays) {
                OverlayContentRef contentRef = _overlayViews.get(overlay);

                // An overlay's blocker is restored only when its count is 1, so an overlay placed
                // more than once stays unblocked.
                if (contentRef != null && contentRef.content != null && contentRef.refCount == 1)
                    contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }
    }

	public View getView() {
		return _scrollView;
	}

    @Override
    public void storeDataForOverlay(Overlay overlay, Object context) {
        // A null context removes the entry, so retrieveDataForOverlay returns null in either case.
        if(context != null)
            _overlayDataStore.put(overlay, context);
        else
            _overlayDataStore.remove(overlay);
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayDataStore.get(overlay);
    }

    /**
     * Number of placements using one overlay view. It starts at 1 when the view is created, and
     * the view is removed when the count drops below 1.
     */
    private static final class OverlayContentRef {
        public int refCount = 1;
        public final IOverlayView content;

        OverlayContentRef(IOverlayView content) {
            this.content = content;
        }
    }
}
