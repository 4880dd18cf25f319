/*
 * Keeps a list adapter's rows in step with a signaling list of articles, showing only articles not
 * hidden from the table of contents, and reversing their order when the folio is right-bound.
 * Adds, removes and reorders in the list, and changes to a few article properties, all post the
 * same runnable to the UI thread. That runnable rebuilds the filtered list and then notifies the
 * view. Each rebuild attaches the property handler to every current article, and onDestroy
 * detaches the handlers from the list and from the articles it holds at that moment. Rows are
 * TocListItemView instances bound to the article at each filtered position.
 */
package pl.welnelix.gdynia.android.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.collection.SignalingList;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

public class TocListAdapter extends BaseAdapter {
	/**
	 * Only these properties can change a row's text, its thumbnail or whether the article is shown
	 * at all; changes to any other property are ignored.
	 */
	final private static String[] DATA_SET_CHANGE_PROPERTIES = new String[]{"title", "kicker", "tocThumbnail", "hideFromToc"};
	
	/**
	 * The rows actually shown, in display order; positions given to getItem, getItemId and getView
	 * index this list, not _articles.
	 */
	final private List<Article> _filteredArticles = new ArrayList<Article>();
	final private Runnable _updateArticlesRunnable = new Runnable() {
		@Override
		public void run() {
			updateFilteredArticles();
			notifyDataSetChanged();
		}
	};
	final private SignalingList<Article> _articles;
	final private LayoutInflater _layoutInflater;
	final private boolean _isRightBinding;
	
	@Inject ThreadUtils _threadUtils;

	final private Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {
		@Override
		public void onDispatch(List<Article> param) {
			// The rebuild and notifyDataSetChanged go through the UI thread, where the list view
			// reads this adapter's data.
			_threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
		}
	};

	final private Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {

		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			// One matching property in a batch is enough: the handler posts a single rebuild and
			// returns, so a batch changing both title and kicker posts only once.
			for (PropertyChange<Article> change : changes) {
				String property = change.getPropertyName();
				for (String dataSetChangedProperty : DATA_SET_CHANGE_PROPERTIES) {
					if (dataSetChangedProperty.equals(property)) {
						_threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
						return;
					}
				}
			}
		}
	};

	public TocListAdapter(Context context, SignalingList<Article> articles, boolean isRightBinding) {
		if (context == null) {
			throw new IllegalArgumentException("Expected a non-null context.");
		}
		if (articles == null) {
			throw new IllegalArgumentException("Expected a non-null list of articles.");
		}
		// Injection must happen before the handlers are registered, because both handlers use
		// _threadUtils when they fire.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_articles = articles;
		_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_isRightBinding = isRightBinding;
		
		// Listen for articles being added, removed or reordered so the
		// filtered list stays in sync.
		articles.getAddSignal().add(_articleListChangeHandler);
		articles.getRemoveSignal().add(_articleListChangeHandler);
		articles.getReorderSignal().add(_articleListChangeHandler);

		// The first fill runs synchronously so getCount is right before the list first asks for
		// rows; it also attaches the property handler to each current article.
		updateFilteredArticles();
	}

	public void onDestroy() {
		_articles.getAddSignal().remove(_articleListChangeHandler);
		_articles.getRemoveSignal().remove(_articleListChangeHandler);
		_articles.getReorderSignal().remove(_articleListChangeHandler);
		
		// The handlers are removed while iterating a copied array of the articles, not the
		// signaling list itself.
		Article[] articlesSnapshot = new Article[_articles.size()];
		_articles.toArray(articlesSnapshot);
		for (Article article : articlesSnapshot) {
			article.getChangedSignal().remove(_articleChangeHandler);
		}
	}

	@Override
	public int getCount() {
		return _filteredArticles.size();
	}

	@Override
	public Object getItem(int position) {
		// Valid positions run from 0 to size - 1, so on an empty list every position throws.
		if (position < 0 || position > _filteredArticles.size() - 1) {
			throw new IllegalArgumentException("Requested item that doesn't exist!");
		}
		return _filteredArticles.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position < 0 || position > _filteredArticles.size() - 1) {
			throw new IllegalArgumentException("Requested id for item that doesn't exist!");
		}
		// The id is just the position, so ids change whenever a rebuild reorders or filters rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TocListItemView view;
		// A recycled view is cast without checks; it can only be a TocListItemView if this adapter
		// created it from toc_list_item.
		if (convertView != null) {
			view = (TocListItemView) convertView;
		} else {
			view = (TocListItemView) _layoutInflater.inflate(R.layout.toc_list_item, parent, false);
		}
		Article article = _filteredArticles.get(position);

		view.setArticle(article);
		return view;
	}

	/**
	 * Fill the _filteredArticles list with all articles that shouldn't be hidden
	 * at this time and register the change listener on each article.
	 */
	private void updateFilteredArticles() {
		_filteredArticles.clear();
		
		Article[] articlesSnapshot = new Article[_articles.size()];
		_articles.toArray(articlesSnapshot);
		for (Article article : articlesSnapshot) {
			// Hidden articles get the handler too, so clearing hideFromToc on one triggers a
			// rebuild that brings it back.
			article.getChangedSignal().add(_articleChangeHandler);
			if (!article.hideFromToc()) {
				_filteredArticles.add(article);
			}
		}
		
		// If we're right-binding, then the ToC must be reversed as well!
		if (_isRightBinding) {
			// Reversal runs after filtering: articles A, B (hidden), C become rows C, A.
			Collections.reverse(_filteredArticles);
		}
	}
}
