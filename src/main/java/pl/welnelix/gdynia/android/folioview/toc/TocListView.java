package pl.welnelix.gdynia.android.folioview.toc;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.controller.NavigationController;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.folioview.view.FolioDrawerLayout;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;

/**
 * The ToC list for the current folio: tapping a row navigates to its article, and the checked row
 * follows the page in view.
 */
public class TocListView extends ListView {
	@Inject FolioViewModel _viewModel;
	@Inject NavigationController _navController;
	@Inject FolioViewUtils _folioViewUtils;

	private Folio _folio = null;
	private FolioDrawerLayout _drawerLayout = null;
	private final TocListAdapter _adapter;

	public TocListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// Needs a current folio at construction and throws IllegalStateException otherwise; the
		// view cannot be inflated before a folio is chosen.
		_folio = _viewModel.getCurrentFolio();
		if (_folio == null) {
			throw new IllegalStateException("Folio must be set before creating the ToC");
		}
		_adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());
		
		this.setAdapter(_adapter);

		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row view carries its article, so the click does not depend on
				// position-to-index mapping, which reversal would change.
				Article clickedArticle = ((TocListItemView)view).getArticle();

				// Swap the currently viewed focus object, and ensure the new page opens
				// at the top.
				_navController.setFolioPosition(clickedArticle, NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);

				if (_drawerLayout != null) {
					_drawerLayout.closeDrawers();
				}
			}
		});

		this.setContentDescription(this.getResources().getString(R.string.toc_content_description));

		this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Finally, select the article currently in view.
		updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
	}

	public void setDrawerLayout(FolioDrawerLayout drawerLayout) {
		_drawerLayout = drawerLayout;
		// Replaces any drawer listener set earlier.
		_drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				switch (newState) {
					case 1:
						// When the user starts dragging a hidden drawer, sync the
						// selection with the currently viewed page.
						if (!_drawerLayout.isDrawerVisible(Gravity.LEFT)) {
							updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
						}
						break;
					default:
						// Do nothing for the rest, thank you.
				}
			}
			@Override
			public void onDrawerOpening(int edge) {
				// When the drawer opens, we must always synchronize with the currently
				// viewed page!
				updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
			}
		});
	}

	/**
	 *
	 * This method selects the currently visible object in the ToC sidebar.
	 *
	 * This way, if we close the ToC, or swipe the content view, we will
	 * always know what is open in the content view, even if we close the
	 * menu.
	 */
	private void updateSelectedArticle(int focusIndex) {
		// The index counts the full article list, hidden ones included, so it is looked up there
		// and not in the adapter.
		Article[] articles = new Article[_folio.getArticles().size()];
		_folio.getArticles().toArray(articles);
		if (articles.length == 0) {
			return;
		}
		
		// Clamp the index to the article range.
		focusIndex = Math.max(0, Math.min(articles.length - 1, focusIndex));

		int listCount = _adapter.getCount();

		Article article = articles[focusIndex];
		
		// Find nearest non-hidden article in case this one is hidden, so we
		// can populate the ToC properly.
		while ((article.isAdvertisement() || article.hideFromToc()) && focusIndex > 0) {
			focusIndex--;
			article = articles[focusIndex];
		}
		String selectedId = article.getId();

		// If no article is found, currentIndex will be listCount. If listCount is
		// 0, this code still works :).
		int currentIndex = 0;
		for (; currentIndex < listCount; currentIndex++) {
			if (TextUtils.equals(((Article)_adapter.getItem(currentIndex)).getId(), selectedId)) {
				break;
			}
		}
		// If no row matches, row 0 gets checked; with an empty list row 0 is still requested.
		if (currentIndex == listCount) {
			// Nothing to select, just select top element if it exists.
			currentIndex = 0;
		}

		setItemChecked(currentIndex, true);

		// Scroll the list to the selected article.
		setSelection(currentIndex);
	}

	/**
	 * Must be called when the view is discarded, or the adapter's signal handlers keep it
	 * reachable.
	 */
	public void onDestroy() {
		_adapter.onDestroy();
	}
}
