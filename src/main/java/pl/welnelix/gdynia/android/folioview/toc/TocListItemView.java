/*
 * A checkable table-of-contents row that shows one article's thumbnail, kicker and title.
 * setArticle moves the change handler from the previous article to the new one and fills the child
 * views at once. Later changes to that article post an update to this view's message queue, which
 * refills the same child views. The checked state is kept in a field and shown as the background
 * color.
 */
package pl.welnelix.gdynia.android.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;

public class TocListItemView extends LinearLayout implements Checkable {
	@Inject BitmapFactory _bitmapFactory;
	
	/**
	 * Each dispatch posts its own UpdateRunnable, so several changes before the queue runs cause
	 * several refills of the row.
	 */
	final private Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> param) {
			post(new UpdateRunnable(TocListItemView.this));
		}
	};
	
	private Article _article = null;
	/**
	 * Read once when the class is first loaded, from the application's resources rather than this
	 * view's context.
	 */
	private static final int CHECKED_ITEM_COLOR = MainApplication.getApplication().getResources().getColor(R.color.toc_checked_item);
	private boolean _isChecked = false;

	public TocListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
	}

	public void setArticle(Article article) {
		if (article == null) {
			throw new IllegalArgumentException("Expected non-null article!");
		}
		// Rows are recycled, so the old article's handler is removed first; otherwise changes to
		// an article no longer shown would still refresh this row.
		if (_article != null) {
			_article.getChangedSignal().remove(_propertyChangedHandler);
		}
		_article = article;
		_article.getChangedSignal().add(_propertyChangedHandler);
		syncWithArticle();
	}

	public Article getArticle() {
		return _article;
	}

	/**
	 * Child views are looked up by id on every call, so the inflated layout must contain all three
	 * ids. With no article or no thumbnail, a null bitmap clears the image and empty strings clear
	 * the texts.
	 */
	private void syncWithArticle() {
		Bitmap thumbnailBitmap = null;
		String kicker = "";
		String title = "";

		if (_article != null) {
			Uri thumbnail = _article.getTocThumbnail();
			if (thumbnail != null) {
				// Only the plain bitmap is kept from the ref-counted wrapper; if decoding returns
				// null, the image stays cleared.
				RefCountedBitmap refCountedBitmap = _bitmapFactory.decodeFile(thumbnail.getPath());
				if (refCountedBitmap != null) {
					thumbnailBitmap = refCountedBitmap.getBitmap();
				}
			}
			kicker = _article.getKicker();
			title = _article.getTitle();
		}

		ImageView imageView = (ImageView)findViewById(R.id.TocListItemThumbnail);
		imageView.setImageBitmap(thumbnailBitmap);

		TextView kickerView = (TextView)findViewById(R.id.TocListItemKicker);
		kickerView.setText(kicker);
		kickerView.setContentDescription(kicker);

		TextView titleView = (TextView)findViewById(R.id.TocListItemTitle);
		titleView.setText(title);
		titleView.setContentDescription(title);
	}

	static class UpdateRunnable implements Runnable {
		/**
		 * A weak reference keeps a queued update from holding a row in memory; if the row has been
		 * collected, run does nothing.
		 */
		final WeakReference<TocListItemView> _view;

		public UpdateRunnable(TocListItemView view) {
			_view = new WeakReference<TocListItemView>(view);
		}

		@Override
		public void run() {
			TocListItemView view = _view.get();
			if (view != null) {
				view.syncWithArticle();
			}
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// 0x00000000 is fully transparent, so an unchecked row shows whatever lies behind it.
		setBackgroundColor((checked) ? CHECKED_ITEM_COLOR : 0x00000000);
		_isChecked = checked;
	}

	@Override
	public boolean isChecked() {
		return _isChecked;
	}

	@Override
	public void toggle() {
		setChecked(!_isChecked);
	}
}
