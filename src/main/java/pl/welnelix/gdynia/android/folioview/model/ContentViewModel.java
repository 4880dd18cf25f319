/*
 * Abstract base that pairs a non-null model with its article, gives subclasses a read/write lock,
 * and has the application graph fill its SignalFactory during construction.
 */
package pl.welnelix.gdynia.android.folioview.model;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public abstract class ContentViewModel<T> {
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _writeLock = _lock.writeLock();
	protected final Lock _readLock = _lock.readLock();

	@Inject
	SignalFactory _signalFactory;

	public final T model;
	public final Article article;

	public ContentViewModel(T model, Article article) {
		super();
		// Only the model is checked; a null article is accepted.
		if (model == null) {
			throw new IllegalArgumentException("Overlay must not be null");
		}
		this.model = model;
		this.article = article;
		// Injection runs here, so _signalFactory is set before subclass field initializers run and
		// can use it.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	public enum DispatchChange {
		YES, NO
	}
}
