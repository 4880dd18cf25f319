/*
 * Turns navigation requests (navto and goto URIs, web links, and direct index or article calls)
 * into scroll positions on the current folio and its articles. setCurrentFolio must run first: it
 * stores the folio and creates a back-stack manager for it, and most public methods throw
 * IllegalStateException while no folio is set. Folio-level moves go through setFolioPosition,
 * which can also reset the target article, and article-level moves compute pixel offsets from the
 * tile bounds FolioViewUtils reports for the current orientation. Right-binding folios reverse
 * article order, and for horizontal articles also page order. Screen changes start activities from
 * MainApplication's current activity.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.InAppBrowserActivity;
import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.Tile;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.ScrollPosition;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;

/**
 * Handles navigating around a Folio at a higher level than individual ContentViews.
 * 
 */
@Singleton
public class NavigationController {

  /**
   * Selects which end of an article's current tile list a position is set to: tile 0 or the last
   * tile.
   */
  public static enum ArticleBoundary {
    FIRST, LAST;
  }

  /**
   * With RESET_ARTICLE_POSITION, setFolioPosition first moves the target article to its starting
   * boundary; NONE leaves the article's own position as it is.
   */
  public static enum SetFolioPositionOptions {
    NONE, RESET_ARTICLE_POSITION;
  }

  /**
   * Filled by the inject adapter after construction, so these fields are null inside the
   * constructor.
   */
  @Inject
  FolioViewUtils _folioViewUtils;
  @Inject
  FolioViewModel _folioViewModel;
  @Inject
  ViewControllerFactory _controllerFactory;
  @Inject
  ExternalIntentHandler _externalIntentHandler;

  /**
   * Both fields are null until setCurrentFolio runs; verifyInitialized checks only _folio.
   * volatile makes a folio set on one thread visible to reads on others.
   */
  private volatile Folio _folio = null;
  private volatile FolioBackStackManager _backStackManager = null;

  @Inject
  public NavigationController() {
  }

  public void setCurrentFolio(Folio folio) {
    // Each call replaces the folio and builds a new back-stack manager for it, so saved positions
    // are held per folio.
    _folio = folio;
    _backStackManager = _controllerFactory.createBackStackManager(_folio);
  }

  /**
   * Sets the position of a single article, taking into account the current
   * layout (portrait vs landscape).
   * 
   * @param article
   *          Article to set the position. May not be null.
   * @param boundary
   *          Indicates which boundary (first or last tile) to set the position
   *          on
   * @param options
   *          the scroll position option
   */
  public void setArticlePosition(Article article, ArticleBoundary boundary,
      ScrollPosition.ScrollPositionOptions options) {
    // Fails fast in this order: no folio, then a null boundary, then a null article.
    verifyInitialized();
    if (boundary == null) {
      throw new IllegalArgumentException("boundary argument should not be null.");
    }
    if (article == null) {
      throw new IllegalArgumentException("article argument should not be null.");
    }
    // Passing null asks for the tiles of the current orientation. When none exist the method only
    // logs, and the article keeps its position.
    List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
    if (tiles == null) {
      DpsLog.w(DpsLogCategory.FOLIO_VIEW,
          "Unable to navigate to find tiles for current orientation in article %s.",
          article.getId());
    } else {
      int tileIndex;
      if (boundary == ArticleBoundary.FIRST) {
        tileIndex = 0;
      } else {
        // With 5 tiles, LAST gives tile index 4. With an empty list this becomes -1, and
        // getOffsetForTileIndex then returns -1.
        tileIndex = tiles.size() - 1;
      }
      int nativeOffset = getOffsetForTileIndex(article, tileIndex);
      // A negative offset means the tile index was out of range; in that case nothing is set and
      // nothing is logged.
      if (nativeOffset >= 0) {
        // The offset is the tile's left or top edge, and the same tile index fills all three index
        // arguments.
        ScrollPosition newPosition = new ScrollPosition(nativeOffset, tileIndex, tileIndex,
            tileIndex);
        newPosition.setOptions(options);
        article.setScrollPosition(newPosition, this, true);
      }
    }
  }

  /**
   * Sets the position of a single article, taking into account the current
   * layout (portrait vs landscape).
   * 
   * @param article
   *          Article to set the position. May not be null.
   * @param boundary
   *          Indicates which boundary (first or last tile) to set the position
   *          on
   */
  public void setArticlePosition(Article article, ArticleBoundary boundary) {
    // Uses NONE, so the article is moved without the forced scale reset that folio resets request.
    setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
  }

  /**
   * Sets the position of a single article to a particular fractional page
   * number.
   * 
   * @param articleIndex
   *          Index to set the position.
   * @param pageNumber
   *          Fractional page number to set.
   */
  public void setArticlePosition(int articleIndex, double pageNumber, boolean isRightBinding) {
    verifyInitialized();
    // Pages below 0 are rejected here, and pages at or past the tile count are rejected below, so
    // accepted values lie in [0, tile count).
    if (pageNumber < 0) {
      DpsLog.w(DpsLogCategory.FOLIO_VIEW,
          "Ignoring request to navigate to page %f in article index %s.", pageNumber, articleIndex);
    } else if (!isArticleIndexValid(articleIndex)) {
      DpsLog.w(DpsLogCategory.FOLIO_VIEW,
          "Ignoring request to navigate to invalid article index %s.", articleIndex);
    } else {
      Article article = _folio.getArticles().get(articleIndex);
      List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
      if (tiles == null) {
        DpsLog.w(DpsLogCategory.FOLIO_VIEW,
            "Unable to navigate to find tiles for current orientation in article index %s.",
            articleIndex);
      } else if (pageNumber >= tiles.size()) {
        DpsLog.w(DpsLogCategory.FOLIO_VIEW,
            "Ignoring request to navigate to page %f in article index %s.", pageNumber, articleIndex);
      } else {

        if (isRightBinding
            && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
          // Mirrors the page for right-bound horizontal articles. With 5 tiles, page 1.25 becomes
          // 5 - 1.25 - 1 = 2.75, which lands on tile 2 at fraction 0.75.
          pageNumber = Math.max(0.0, tiles.size() - pageNumber - 1);
        }

        // Splits the page into a whole tile and a fraction. For 2.75, tile 2 with left 2048 and
        // width 1024 gives 2048 + round(0.75 * 1024) = 2816.
        double tileNumberDouble = Math.floor(pageNumber);
        double fraction = pageNumber - tileNumberDouble;
        int tileIndex = (int) tileNumberDouble;
        Tile tile = tiles.get(tileIndex);
        Rect bounds = tile.bounds;
        int offset;
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
          offset = bounds.left + (int) Math.round(fraction * bounds.width());
        } else {
          offset = bounds.top + (int) Math.round(fraction * bounds.height());
        }
        // pageNumber is non-negative here, so the int cast truncates it to the same index as
        // tileIndex.
        ScrollPosition newScrollPosition = new ScrollPosition(offset, (int) pageNumber, (int) pageNumber,
            (int) pageNumber);
        // Page jumps always force a scale reset and a lifecycle update, unlike the boundary
        // overload, which takes its options from the caller.
        newScrollPosition.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        article.setScrollPosition(newScrollPosition, this, true);
      }
    }
  }

  public void setFolioPosition(Article article) {
    setFolioPosition(article, SetFolioPositionOptions.NONE);
  }

  public void setFolioPosition(Article article, SetFolioPositionOptions options) {
    verifyInitialized();
    // The id match ignores case. An unknown id gives -1, which the index overload ignores without
    // logging.
    int articleIndex = getArticleIndexById(_folio, article.getId());
    setFolioPosition(articleIndex, options);
  }

  public void setFolioPosition(int articleIndex, SetFolioPositionOptions options) {
    verifyInitialized();
    // An index out of range does nothing at all: no log, and no change to the article or the
    // folio.
    if ((articleIndex >= 0) && (articleIndex < _folio.getArticles().size())) {
      Article article = _folio.getArticles().get(articleIndex);

      if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
        ArticleBoundary boundary;
        // Flattened right-bound articles start at their last tile, so a reset lands on the last
        // tile rather than tile 0.
        if (isFlattenedAndRightBinding(article)) {
          boundary = ArticleBoundary.LAST;
        } else {
          boundary = ArticleBoundary.FIRST;
        }

        // The article is reset before the folio scroll position is changed.
        setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
      }

      // The folio offset is the article index times the current folio width; for example, index 3
      // with width 768 gives 2304.
      Dimension currentFolioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

      ScrollPosition newFolioScrollPosition = new ScrollPosition(
          articleIndex * currentFolioDimensions.width, articleIndex, articleIndex, articleIndex);

      _folio.setScrollPosition(newFolioScrollPosition, this, true);
    }
  }

  public void handleNavToUri(Uri uri) {
    verifyInitialized();
    if (!"navto".equalsIgnoreCase(uri.getScheme())) {
      DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);
      return;
    }
    String articleId = uri.getAuthority();
    // This stays -1 when no article has that id, and handleFragments and setFolioPosition then
    // ignore it.
    Integer articleIndex = getArticleIndexById(_folio, articleId);
    List<String> qualifierSeqments = uri.getPathSegments();
    String fragment = uri.getFragment();
    // Any authority other than "relative", or "relative" with no path, takes the absolute branch.
    // In the second case the lookup searches for an article whose id is "relative".
    if (!articleId.equalsIgnoreCase("relative") || qualifierSeqments == null
        || qualifierSeqments.isEmpty()) {
      // navto://ArticleId#fragment: go to the article with that id; the fragment
      // selects first, last or a fractional page number within it
      handleFragments(fragment, articleIndex);
      // handleFragments runs first. Without a fragment the article is reset to its start; with
      // one, the position the fragment set is kept.
      setFolioPosition(articleIndex, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION
          : SetFolioPositionOptions.NONE);
    } else {
      // navto://relative/qualifier#fragment: the qualifier (first, last, next,
      // previous, an index, current or reset) is resolved against the current
      // folio position
      DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);
      // Anything other than exactly one segment is logged and ignored.
      if (qualifierSeqments.size() != 1) {
        DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", uri,
            qualifierSeqments.size());
      } else {
        String qualifierName = qualifierSeqments.get(0);
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, qualifierName);
        // The folio's focus index is the article on screen. Every branch except current and reset
        // skips navigation when the target equals it.
        Integer currentFolioPos = _folio.getScrollPosition().getFocusIndex();
        if (qualifierName.equalsIgnoreCase("first")) {
          DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifierName);
          int firstIndex = 0;
          if (_folio.isRightBinding()) {
            // In a right-binding folio the first article is the last list entry; with 10 articles
            // that is index 9.
            firstIndex = _folio.getArticles().size() - 1;
          }
          if (firstIndex != currentFolioPos) {
            handleFragments(fragment, firstIndex);
            setFolioPosition(firstIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
          }
        } else if (qualifierName.equalsIgnoreCase("last")) {
          DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", uri, qualifierName);
          int lastIndex = _folio.getArticles().size() - 1;
          if (_folio.isRightBinding()) {
            lastIndex = 0;
          }
          if (lastIndex != currentFolioPos) {
            handleFragments(fragment, lastIndex);
            setFolioPosition(lastIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
          }
        } else if (qualifierName.equalsIgnoreCase("next")) {
          DpsLog.d(DpsLogCategory.FOLIO_VIEW,
              "[%s] NAVTO PATH_TO_NEXT [%s] currentFolioPos [%s]", uri, qualifierName,
              _folio.getScrollPosition().getFocusIndex());
          // Right binding reverses direction: with current index 4, next is 3 and previous is 5.
          // Stepping past either end gives an invalid index, and nothing happens.
          int nextIndex = currentFolioPos + 1;
          if (_folio.isRightBinding()) {
            nextIndex = currentFolioPos - 1;
          }
          if (isArticleIndexValid(nextIndex) && (nextIndex != currentFolioPos)) {
            handleFragments(fragment, nextIndex);
            setFolioPosition(nextIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
          }
        } else if (qualifierName.equalsIgnoreCase("previous")) {
          DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifierName);
          int previousIndex = currentFolioPos - 1;
          if (_folio.isRightBinding()) {
            previousIndex = currentFolioPos + 1;
          }
          if (isArticleIndexValid(previousIndex) && (previousIndex != currentFolioPos)) {
            handleFragments(fragment, previousIndex);
            setFolioPosition(previousIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
          }
        } else if (isInteger(qualifierName)) {
          DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, qualifierName);
          // Right binding mirrors the number. With 10 articles, "2" becomes 10 - 2 - 1 = 7. A
          // number out of range after mirroring is ignored.
          int gotoIndex = Integer.parseInt(qualifierName);
          if (_folio.isRightBinding()) {
            gotoIndex = _folio.getArticles().size() - Integer.parseInt(qualifierName) - 1;
          }
          if (isArticleIndexValid(gotoIndex) && (gotoIndex != currentFolioPos)) {
            handleFragments(fragment, gotoIndex);
            setFolioPosition(gotoIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
          }
        } else if (qualifierName.equalsIgnoreCase("current")) {
          // stays on the current article; the fragment may also be next or previous page
          DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifierName);
          // Passing true allows the next and previous page fragments, which are accepted only
          // relative to the current article.
          int currentIndex = _folio.getScrollPosition().getFocusIndex();
          handleFragments(fragment, currentIndex, true);
          setFolioPosition(currentIndex, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION
              : SetFolioPositionOptions.NONE);
        } else if (qualifierName.equalsIgnoreCase("reset")) {
          DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, qualifierName);
          // Reset works even when the folio is already at its first article, because it ignores
          // the current index.
          resetToBeginningOfFolio();
        } else {
          // Unknown qualifiers are only logged; the folio position stays unchanged.
          DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", uri,
              qualifierName);
        }
      }
    }
  }

  public void handleHttpUri(Uri uri, boolean showInApp) {
    // This method never calls verifyInitialized, so it works before any folio is set.
    if(showInApp) {
      Activity currentActivity = MainApplication.getCurrentActivity();
      if (currentActivity != null) {
        Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
        intent.putExtra("url", uri.toString());
        // REORDER_TO_FRONT brings an InAppBrowserActivity already in the task to the front instead
        // of creating another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        currentActivity.startActivity(intent);
      } else {
        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
      }
    } else {
      // When the link is not shown in the app, the URI goes to the injected ExternalIntentHandler.
      _externalIntentHandler.handleUri(uri);
    }
  }

  public void handleGoToUri(Uri uri) {
    verifyInitialized();
    if (!"goto".equalsIgnoreCase(uri.getScheme())) {
      DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri);
      return;
    }

    String applicationIdentifier = uri.getAuthority();
    String resourceIndentifier = uri.getPath();

    // Only two exact, case-sensitive authority and path pairs are recognized; the path keeps its
    // leading slash. Any other goto URI is ignored without logging.
    if (applicationIdentifier.compareTo("ApplicationViewState") == 0
        && resourceIndentifier.compareTo("/library") == 0) {
      gotoLibrary();
    } else if (applicationIdentifier.compareTo("FolioNavigation") == 0
        && resourceIndentifier.compareTo("/lastview") == 0) {
      goToLastSavedPosition();
    }
  }

  public void gotoLibrary() {
    Activity currentActivity = MainApplication.getCurrentActivity();
    if (currentActivity != null) {
      Intent intent = new Intent(currentActivity, LibraryActivity.class);
      // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing LibraryActivity and
      // reuses it, rather than stacking a new library screen.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      currentActivity.startActivity(intent);
    } else {
      DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
    }
  }

  public void goToLastSavedPosition() {
    verifyInitialized();
    // The back-stack methods need setCurrentFolio, because it is what creates _backStackManager.
    _backStackManager.goBackToLastSavedLocation();
  }

  public boolean canGoToPreviousReadingPosition() {
    verifyInitialized();
    return _backStackManager.canGoToPreviousReadingPosition();
  }

  public Signal<Void> getNewPositionSavedSignal() {
    verifyInitialized();
    return _backStackManager.getNewPositionSavedSignal();
  }

  public Signal<Void> getNavigatedBackSignal() {
    verifyInitialized();
    return _backStackManager.getNavigatedBackSignal();
  }

  // =================================================================================
  // Helper methods.
  // =================================================================================

  private void handleFragments(String fragment, int articleIndex) {
    // Non-relative callers use false here, so "next" and "previous" fragments are tried as numbers
    // and fail to parse.
    handleFragments(fragment, articleIndex, false);
  }

  private void handleFragments(String fragment, int articleIndex, boolean isRelative) {
    // A null fragment does nothing. Otherwise HTML articles take it as a named anchor, and other
    // articles try, in order, first or last, then next or previous when relative, then a numeric
    // page.
    if (fragment != null) {
      if (!isArticleIndexValid(articleIndex)) {
        DpsLog.w(DpsLogCategory.FOLIO_VIEW,
            "Ignoring request to handle fragment %s page of unknown article index %s.", fragment,
            articleIndex);
      } else {
        Article articleIndexArticle = _folio.getArticles().get(articleIndex);
        if (_folioViewUtils.isCurrentArticleHTML(articleIndexArticle)) {
          articleIndexArticle.setNamedAnchor(fragment);
        } else {
          ArticleBoundary boundary = parseBoundary(fragment);
          if (boundary != null) {
            // Reverse the boundary for flattened, right-bound files
            if (isFlattenedAndRightBinding(articleIndexArticle)) {
              boundary = (boundary == ArticleBoundary.FIRST) ? ArticleBoundary.LAST
                  : ArticleBoundary.FIRST;
            }
            setArticlePosition(articleIndexArticle, boundary,
                ScrollPosition.ScrollPositionOptions.NONE);
          } else if (isRelative && fragment.equalsIgnoreCase("next")) {
            //next page focused in current article
            int currentFocusedPageNumber = getCurrentFocusedPageNumber(articleIndexArticle);
            int nextFocusedPageNumber = currentFocusedPageNumber + 1;
            // A value equal to the page count passes this check, but setArticlePosition then
            // rejects any page at or past the tile count.
            if ((nextFocusedPageNumber >= 0)
                && (nextFocusedPageNumber <= _folioViewUtils.getCurrentArticleNumberOfPages(
                    articleIndexArticle, null))) {
              setArticlePosition(articleIndex, nextFocusedPageNumber, _folio.isRightBinding());
            }
          } else if (isRelative && fragment.equalsIgnoreCase("previous")) {
            //previous page focused in current article
            int currentFocusedPageNumber = getCurrentFocusedPageNumber(articleIndexArticle);
            int nextFocusedPageNumber = currentFocusedPageNumber - 1;
            // At page 0 the result is -1, and this check stops it before setArticlePosition.
            if ((nextFocusedPageNumber >= 0)
                && (nextFocusedPageNumber <= _folioViewUtils.getCurrentArticleNumberOfPages(
                    articleIndexArticle, null))) {
              setArticlePosition(articleIndex, nextFocusedPageNumber, _folio.isRightBinding());
            }
          } else {
            // Parse the fragment expecting it to be a double number
            try {
              // Accepts fractional values such as "2.5"; negative or too-large pages are logged
              // and ignored by setArticlePosition.
              double page = Double.valueOf(fragment);
              setArticlePosition(articleIndex, page, _folio.isRightBinding());
            } catch (NumberFormatException e) {
              DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
            }
          }
        }
      }
    }
  }

  /**
   * Returns the native coordinate for a particular tile in an Article.
   * 
   * @param article
   *          Article.
   * @param tileIndex
   *          Tile index.
   * @return Native coordinate for tile index.
   */
  private int getOffsetForTileIndex(Article article, int tileIndex) {
    // Returns -1 when no tiles exist or the index is out of range; setArticlePosition treats a
    // negative result as "set nothing".
    List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
    if ((tiles == null) || (tileIndex < 0) || (tileIndex >= tiles.size())) {
      return -1;
    }
    LayoutType layout = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null);
    Rect bounds = tiles.get(tileIndex).bounds;
    // Horizontal layouts scroll along x, so the tile's left edge is the offset; other layouts use
    // its top edge.
    return (layout == LayoutType.HORIZONTAL) ? bounds.left : bounds.top;

  }

  private int getArticleIndexById(Folio folio, String id) {
    int articleIndex = -1;
    List<Article> articles = folio.getArticles();
    // Returns the first match, so among duplicate ids the earlier article wins; with no match it
    // returns -1.
    for (int i = 0; i < articles.size(); i++) {
      Article a = articles.get(i);
      if (a.getId().equalsIgnoreCase(id)) {
        articleIndex = i;
        break;
      }
    }
    return articleIndex;
  }

  private void verifyInitialized() {
    if (_folio == null) {
      throw new IllegalStateException(
          "Attempted to use NavigationController before setting the folio!");
    }
  }

  /**
   * Matching ignores case; anything other than "first" or "last" returns null, so the caller tries
   * the other fragment forms.
   */
  private static ArticleBoundary parseBoundary(String fragment) {
    ArticleBoundary retVal = null;
    if (fragment.equalsIgnoreCase("first")) {
      retVal = ArticleBoundary.FIRST;
    } else if (fragment.equalsIgnoreCase("last")) {
      retVal = ArticleBoundary.LAST;
    }
    return retVal;
  }

  private boolean isInteger(String str) {
    try {
      // A leading sign is accepted, so "-1" counts as an integer, while values outside int range
      // fail and return false.
      Integer.parseInt(str);
      return true;
    } catch (NumberFormatException nfe) {
      return false;
    }
  }

  private boolean isArticleIndexValid(int index) {
    // Checking for null lets handleFragments call this without verifyInitialized; it returns false
    // when no folio is set.
    return _folio != null && index >= 0 && index < _folio.getArticles().size();
  }

  private void resetToBeginningOfFolio() {
    //Reset the scroll position of folio to First or Last
    if (_folio.isRightBinding()) {
      // Moves to the reader's first article: the last index for right binding, index 0 otherwise.
      setFolioPosition(_folio.getArticles().size() - 1, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
    } else {
      setFolioPosition(0, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
    }
    //Reset the scroll position of all articles
    for (Article a : _folio.getArticles()) {
      ArticleBoundary boundary;
      if (isFlattenedAndRightBinding(a)) {
        boundary = ArticleBoundary.LAST;
      } else {
        boundary = ArticleBoundary.FIRST;
      }
      setArticlePosition(a, boundary, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
    }

    //Reopen the Activity
    reopenFolioActivity();
  }

  private void reopenFolioActivity() {
    Activity currentActivity = MainApplication.getCurrentActivity();
    if (currentActivity != null) {
      // CLEAR_TOP finishes the activities above an existing FolioActivity. The folio id and the
      // reset flag go along as extras.
      Intent intent = new Intent(currentActivity, FolioActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("folioId", _folio.getId());
      intent.putExtra("isResetActivity", true);
      currentActivity.startActivity(intent);
    } else {
      DpsLog.e(DpsLogCategory.ACTIVITY,
          "Cannot reopen Folio activity because the currentActivity is null");
    }
  }

  //focused page in the article
  private int getCurrentFocusedPageNumber(Article articleIndexArticle) {
    // This is the article's own focus index. For flattened right-bound articles it is mirrored
    // against the page count: with 5 pages, focus 3 becomes page 1.
    ScrollPosition sp = articleIndexArticle.getScrollPosition();
    int currentFocusedPageNumber = sp.getFocusIndex();
    if (isFlattenedAndRightBinding(articleIndexArticle)) {
      currentFocusedPageNumber = _folioViewUtils.getCurrentArticleNumberOfPages(articleIndexArticle,
          null) - sp.getFocusIndex() - 1;
    }
    return currentFocusedPageNumber;
  }

  private boolean isFlattenedAndRightBinding(Article a) {
    // Flattened means a horizontal layout in the current orientation; only then are page order and
    // boundaries reversed for right binding.
    return _folio.isRightBinding()
        && (_folioViewUtils.getCurrentArticleLayoutPolicy(a, null) == LayoutType.HORIZONTAL);
  }
}
