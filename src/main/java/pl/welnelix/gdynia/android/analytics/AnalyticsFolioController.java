package pl.welnelix.gdynia.android.analytics;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.content.HtmlAssetView;
import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.ScrollPosition;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;

/**
 * AnalyticsFolioController class is responsible for maintaining the current folio state
 * for analytics tracking
 * 
 */
@Singleton
public class AnalyticsFolioController
{

	@Inject
	FolioViewUtils _folioViewUtils;
	
    @Inject
    TrackerService _trackerService;
    
    /**
     * -1 means no article has been seen yet, so the first focused article always counts as a
     * change of article.
     */
    private int _currentStackIndex = -1;
    private int _currentScreenIndex = -1;
    private Article _currentArticle = null;
    private BitSet _pagesViewedForCurrentArticle = null;
    /**
     * MAX_VALUE until the page count is known, so the end-of-article check cannot fire before the
     * real count is set.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;
    private HtmlAssetView _htmlView;
    private int _htmlViewHeight;
    private String _folioId;
    
    public AnalyticsFolioController(){
    	_htmlView = null;
    	_htmlViewHeight = 0;
    	_folioId = null;
    }
    
    /**
     * Resets every per-folio field and unhooks the HTML view, so callbacks from it stop reaching
     * this controller.
     */
    private void clearCurrentPosition(){
    	_folioId = null;
    	_currentStackIndex = -1;
		_currentScreenIndex = -1;
		_currentArticle = null;
		_pagesViewedForCurrentArticle = null;
		_currentArticleNumberOfPages = Integer.MAX_VALUE;
		_htmlViewHeight = 0;
		if(_htmlView != null) {
			_htmlView.detachAnalyticsContentTracker();
		}
		_htmlView = null;
    }
    
    private void updateFolioInformation(Folio folio){
		// Only a different folio id resets the state; repeated calls for the same folio keep the
		// article and pages already tracked.
		if(_folioId == null || !_folioId.equals(folio.getId())){
			clearCurrentPosition();
			_folioId = folio.getId();
			_trackerService.setFolio(_folioId, folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType(), folio.getSupportedOrientations());
		}
    }

    public void updateAnalyticsContentInformation(Article article, ArticleDescriptor descriptor, boolean isHTMLArticle, IContent content)
    {  	 
        Folio folio = article.getFolio();
        updateFolioInformation(folio);
        
        int stackIndex = article.getIndex();
        //don't track article stack info if it for an article that is not the current one
        if (stackIndex == folio.getScrollPosition().getFocusIndex())
        {
        	boolean changedArticle = (_currentStackIndex != stackIndex) ? true: false;
        	if(changedArticle){
        		updateArticleInformation(stackIndex, isHTMLArticle, content, article, descriptor, folio);
        	}
            // Runs on every call, not only on article changes, because scrolling inside the same
            // article also marks pages.
            updatePageInformation(changedArticle, isHTMLArticle, descriptor, folio);
        }
    }
    
	private void updateArticleInformation(int stackIndex, boolean isHTMLArticle, IContent content, Article article, ArticleDescriptor descriptor, Folio folio){
		//new stack index
    	if(_htmlView != null){
    		//if we have an HTML view we need to detach it from the analytics trackers
    		_htmlView.detachAnalyticsContentTracker();
    	}
    	_trackerService.setArticleInformation(article.getTitle(), article.isAdvertisement(), stackIndex, _folioViewUtils.getCurrentArticleLayoutPolicy(article, descriptor));
    	
    	_currentStackIndex = stackIndex;
		_currentArticle = article;
		
		if(isHTMLArticle){
			processHtmlArticle(content);
		}
		else{
			_htmlView = null;
			_currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle, descriptor);
		}
		
		//this gets called each time we change the article stack index 
		_pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
	}
	
	private void processHtmlArticle(IContent content){
    	if(content instanceof HtmlAssetView){
    		_htmlView = (HtmlAssetView)content;
			int contentHeight = _htmlView.getContentHeight();
    		_htmlViewHeight = _htmlView.getHeight();
    		// A zero height means layout has not finished; the page count stays unknown and the
    		// view is asked to report its height later.
    		if(contentHeight > 0 && _htmlViewHeight > 0){
        		// For example, a content height of 2500 in a view 1000 high gives ceil(2.5) = 3
        		// pages.
        		_currentArticleNumberOfPages = (int)Math.ceil((double)contentHeight / (double)_htmlViewHeight);
    		}
    		else{
    			_currentArticleNumberOfPages = Integer.MAX_VALUE;
    			_htmlViewHeight = 0;
    		}
    		//keep track of the content if we don't have the height yet.
    		boolean needToTrackContentHeight = (contentHeight > 0) ? false : true;
    		_htmlView.setAnalyticsContentTracker(this, needToTrackContentHeight);
		}
		else{
    		//we were expecting an HTML view, but got something else. this should never happen
    		DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);
			_htmlView = null;
    	}
    }
    
    /**
     * Callback from the HTML view once its height is known. It recomputes the page count and then
     * marks the page now on screen.
     */
    public void htmlContentHeightUpdated(int contentHeight, int viewHeight){
    	_htmlViewHeight = viewHeight;
		_currentArticleNumberOfPages = (int) Math.ceil((double)contentHeight / (double)_htmlViewHeight);
    	markPageViewedForHtmlContent(_htmlView.getScrollY());
    }
    
    public void markPageViewedForHtmlContent(int scrollY){
    	if (_htmlViewHeight != 0){
    		// the user has "viewed" the page if the top of the page is displayed, so just take the pageIndex closest to the top of the screen
        	// instead of determining whether the user viewed part of the page which requires complex pixel analysis
        	float pageIndexAsFraction = (float)scrollY / (float)_htmlViewHeight;
        	// Rounds to the page whose top is nearest the top of the screen. For example, 1600 /
        	// 1000 = 1.6 gives page 2.
        	int scrollPageIndex = Math.round(pageIndexAsFraction);
        	// since we are sending it straight to markPageViewed(), we need to make sure it doesn't go beyond the number of pages
        	// as this will cause an invalid access to the pagesViewed array in the current article
        	if (scrollPageIndex <= _currentArticleNumberOfPages - 1)
        	{
        		markPageViewed(scrollPageIndex);
        		// if the scrollPageIndex is less than the fraction then it means it is not yet fully scrolled to the page
        		// as a class ceiling returns the closest integer larger than the value.
        		// if the ceiling of the fraction is equal to the number of pages - 1 then it means
        		// it is on the last page, but has not been fully scrolled to it, so if that is the case
        		// then we want to mark that page as viewed since the user has viewed the end of the content
        		if (pageIndexAsFraction > scrollPageIndex && Math.ceil(pageIndexAsFraction) == _currentArticleNumberOfPages - 1)
        		{
        			markPageViewed(_currentArticleNumberOfPages - 1);
        		}
        	}
    	}
    }
	
	private void updatePageInformation(boolean changedArticle, boolean isHTMLArticle, ArticleDescriptor descriptor, Folio folio){
		int screenIndex;
		// A smooth-scrolling article counts as a single screen 0, so scrolling inside it sends no
		// new content view.
		boolean isSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
		ScrollPosition articleScrollPos = _currentArticle.getScrollPosition();
		if(isSmoothscrolling) {
			screenIndex = 0;
		} else {
			//we only care about the focus screen index
			screenIndex = articleScrollPos.getFocusIndex();
		}
		
		//tracks the index of the screen inside the article only
		if(changedArticle || _currentScreenIndex != screenIndex){
			_trackerService.trackFolioContentView(screenIndex);
			_currentScreenIndex = screenIndex;
		}
		
		if(!isHTMLArticle){
			markPageViewed(articleScrollPos.getFocusIndex());
			// When the last visible index reaches the final page, the end of a smooth-scrolling
			// article is also marked as viewed.
			if(isSmoothscrolling && articleScrollPos.getLastIndex() == _currentArticleNumberOfPages - 1) {
				markPageViewed(_currentArticleNumberOfPages - 1);
			}
		}
		else if(_htmlView != null) {
			markPageViewedForHtmlContent(_htmlView.getScrollY());
		} 
	}
	
	/**
	 * Each page is marked only once, so the modified flag and the end-of-article check run only on
	 * the first view of a page.
	 */
	private void markPageViewed(int photoIndex){
		if(!_pagesViewedForCurrentArticle.get(photoIndex)){
			_pagesViewedForCurrentArticle.set(photoIndex);
			_currentArticle.pagesViewedWasModified();
			trackEndOfArticleIfNecessary();
		}
	}
	
	private void trackEndOfArticleIfNecessary()
	{
		// The first clear bit is at or past the page count only when every page from 0 up has been
		// viewed.
		if (_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages)
		{
			_trackerService.trackFolioEndOfArticleReached();
		}
	}
	
	/**
	 * notifyOfRemovingFolio
	 * Resets the state of the AnalyticsFolioController when the folio is removed,
	 * unless the folio activity is being recreated due to a configuration change.
	 */
	public void notifyOfRemovingFolio(){
		// A configuration change recreates the activity for the same folio, so the position is
		// kept and no reset is tracked.
		if ( !_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
			clearCurrentPosition();
		}
	}
}
