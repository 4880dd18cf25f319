/*
 * Parses every article of a folio, one at a time, on the thread running doWork, starting at the
 * focused article and reordering when the reader scrolls. doWork fills a priority queue from
 * buildPrioritizedArticleList and polls it. An article that is not yet installed or ready is
 * parked in _needToBeInstalled with _changeHandler on its changed signal. That handler, or
 * _partDownloadDoneHandler while a part download is still attached, puts the article back in the
 * queue and notifies _lock. The scroll handler records the new focus index for the loop to act on,
 * and cancel and suspend notify _lock so a waiting loop wakes.
 */
package pl.welnelix.gdynia.android.library.operation;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.model.ScrollPosition;
import pl.welnelix.gdynia.android.signal.ChangeSignalMessage;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.collection.SignalingList;

public class FolioParse extends Operation<FolioParse.Progress> {

	/**
	 * Monitor the parse loop waits on; it also guards replacing _articleQueue, the reprioritize
	 * flag and the parked-article bookkeeping.
	 */
	private final Object _lock = new Object();
	private final Folio _folio;
	/**
	 * Written by the scroll handler under _lock, but also read for logging outside the lock, hence
	 * volatile.
	 */
	private volatile int _currentArticleIndex;
	private boolean _needToReprioritize = false;
	@Inject
	OperationFactory _operationFactory;
	/**
	 * Null until doWork builds it; a reprioritization swaps in a new queue, so handlers add under
	 * _lock to whichever queue is current.
	 */
	PriorityBlockingQueue<Article> _articleQueue = null;
	/**
	 * Articles that currently have _changeHandler registered; while this set is non-empty the loop
	 * keeps running even with an empty queue.
	 */
	private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());

	/**
	 * Flags a rebuild only when the focus index really changes, so repeated events for the same
	 * article cost nothing.
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			int currentIndex = message.getNewValue().getFocusIndex();
			synchronized (_lock) {
				if (_currentArticleIndex != currentIndex) {
					_currentArticleIndex = currentIndex;
					_needToReprioritize = true;
				}
			}
		}
	};

	/**
	 * Acts only on isInstalled changes. If a state-changing operation is still attached, it waits
	 * once for that operation's removed signal and leaves the article parked; otherwise it moves
	 * the article from parked to queued and wakes the loop.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			for (PropertyChange<Article> change : changes) {
				if (change.getPropertyName().equals("isInstalled")) {
					Article article = change.getChangedObject();
					if (article.isInstalled() || article.isReadyToBeParsed()) {
						if (article.getCurrentStateChangingOperation() != null) {
							// article part download operation still in progress
							PartDownload currentDownload = (PartDownload) article.getCurrentStateChangingOperation();
							currentDownload.getRemovedSignal().addOnce(_partDownloadDoneHandler);
						} else {
							synchronized (_lock) {
								_articleQueue.add(article);
								removeSignalHandler(article);
								_lock.notify(); // wake up the parse loop if it is waiting for articles
							}
						}
					}
				}
			}
		}
	};

	/**
	 * The finished operation's owner is the article; if the article is still neither installed nor
	 * ready, it stays parked with _changeHandler registered.
	 */
	private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch(Operation<PartDownload.Progress> operation) {
			Article article = (Article) operation.getOwner();
			if (article.isInstalled() || article.isReadyToBeParsed()) {
				synchronized (_lock) {
					_articleQueue.add(article);
					removeSignalHandler(article);
					_lock.notify(); // wake up the parse loop if it is waiting for articles
				}
			}
		}
	};

	/**
	 * Initializes an instance of FolioParse.
	 *
	 * @param folio the folio to parse
	 * @param startingIndex the index in the folio to use as the foremost priority when selecting articles to parse
	 */
	public FolioParse(Folio folio, int startingIndex) {
		super(false);
		// Progress is reported once per parsed article, which makes the operation determinate.
		_isPausable = false;
		_isCancelable = true;
		_isDeterminate = true;
		_folio = folio;
		// May be out of range; buildPrioritizedArticleList then falls back to index 0.
		_currentArticleIndex = startingIndex;
		setOwner(_folio);
	}

	public String getFolioId() {
		return _folio.getId();
	}

	@Override
	public void doWork() throws Throwable {

		// Read once, so the ordering direction stays the same for the initial queue and every
		// rebuild.
		final boolean isRightBinding = _folio.isRightBinding();
		synchronized (_lock) {
			_articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightBinding);
		}
		// Null means the folio has no articles; this return is before the try, so nothing was
		// registered and the finally block does not run.
		if (_articleQueue == null) {
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
			return; // no need to set up signal handler
		}
		try {
			_folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

			// Once the loop has had to wait for an article, later focus changes are dropped
			// instead of reordering the queue.
			boolean writeWait = false;
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
			while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty()) {
				checkForInterruption(true);

				// Reprioritize the queue after the focused article changed, unless the loop has already
				// had to wait for articles to become available
				synchronized (_lock) {
					if (_needToReprioritize) {
						_needToReprioritize = false;
						// The flag is already cleared, so this continue skips only one poll; a
						// queue of zero or one gains nothing from reordering.
						if (writeWait || _articleQueue.size() <= 1) {
							continue;
						}
						DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Reprioritizing parse of %d articles, current article index = %d", _articleQueue.size(),
								_currentArticleIndex);
						// Done under _lock so a handler cannot add to the old queue after it has
						// been drained.
						_articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightBinding);
					}
				}

				// Null when every remaining article is parked waiting to become ready.
				Article currentArticle = _articleQueue.poll();
				if (currentArticle == null) {
					synchronized (_lock) {
						// Rechecked in a loop to survive spurious wakeups; it also exits when
						// cancel or suspend moves the state away from ACTIVE, and control then
						// returns to the top of the loop.
						while (_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE)) {
							// we are asynchronously waiting for something to happen
							_lock.wait();
						}
						writeWait = true;
					}
				} else {
					/*
					 * If the article is not yet installed or ready to be parsed, or another state changing operation
					 * is running on it, register a handler so it can be parsed once it becomes ready.
					 */
					if (!currentArticle.isArticleManifestLoaded()) {
						// Reached only for articles whose manifest is not loaded yet; ones already
						// loaded leave the queue without being parsed.
						if ((!currentArticle.isInstalled() && !currentArticle.isReadyToBeParsed()) || !currentArticle.isNewStateChangingOperationAllowed()) {
							// Registering before the second check covers an article that becomes
							// ready between the first check and the registration, which would
							// otherwise stay parked with no change signal to come.
							addSignalHandler(currentArticle);
							// check again, the state may have changed before the handler was registered
							if ((!currentArticle.isInstalled() && !currentArticle.isReadyToBeParsed()) || !currentArticle.isNewStateChangingOperationAllowed()) {
								// Left parked; _changeHandler re-queues it once it becomes ready.
								continue;
							}
							removeSignalHandler(currentArticle);
						}
						// Runs synchronously; any failure propagates out of the loop and ends the
						// operation.
						parseArticle(currentArticle);
					}
				}
			}
		} catch (Throwable t) {
			// Only cancellation and suspension are logged; every throwable is rethrown unchanged.
			if (t instanceof CancellationException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancaled.");
			} else if (t instanceof SuspensionException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
			}
			throw t;
		} finally {
			// Runs on success, failure, cancel and suspend, detaching the scroll handler and every
			// _changeHandler still registered on a parked article.
			_folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
			synchronized (_lock) {
				// clear up any remaining handlers
				for (Article article : _needToBeInstalled) {
					article.getChangedSignal().remove(_changeHandler);
				}
				_needToBeInstalled.clear();
			}
		}
		// Reached only when both the queue and the parked set are empty.
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
	}

	@Override
	public boolean cancel() {
		// Notifies only when the base class accepted the cancel; a single notify is enough because
		// only the doWork loop waits on _lock.
		if (super.cancel()) {
			synchronized (_lock) {
				_lock.notify(); // wake up the parse operation if it is sleeping
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean suspend() {
		// Same wake-up as cancel, so a loop blocked in wait sees the state leave ACTIVE.
		if (super.suspend()) {
			synchronized (_lock) {
				_lock.notify(); // wake up the parse operation if it is sleeping
			}
			return true;
		}
		return false;
	}

	/* Internals */

	private void parseArticle(Article article) throws Throwable {
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());
		ArticleParse parser = _operationFactory.createArticleParse(article, _folio.isRightBinding());
		// run() executes on this thread; a stored throwable is rethrown here, so one failed
		// article ends the whole folio parse.
		parser.run();
		Throwable error = parser.getThrowable();
		if (error != null) {
			throw error;
		}
		// Each parsed article must report the folio's supported orientations; a mismatch aborts
		// the remaining parse.
		if (_folio.getSupportedOrientations() != article.getOrientations()) {
			throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
		}
		updateProgress(new Progress(article));
	}

	/**
	 * Keeps the parked set and the signal registration in step; removeSignalHandler undoes both.
	 */
	private void addSignalHandler(Article article) {
		_needToBeInstalled.add(article);
		article.getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandler(Article article) {
		_needToBeInstalled.remove(article);
		article.getChangedSignal().remove(_changeHandler);
	}

	/**
	 * Creates a priority queue ordered by {@link WindowThenRemainderOrder}, so the given starting index's
	 * article is first.
	 *
	 * For example, given a five article left-to-right folio and starting index 2, the parse order
	 * will be 2 3 4 1 0. For a five article left-to-right folio and starting index 0, the parse order will be
	 * 0 1 2 3 4.
	 *
	 * @param articles the folio to parse
	 * @param startingArticleIndex the index in the folio where parse should start, or start from the beginning if this value is out of range
	 * @param rightToLeft true if the folio uses right-to-left reading order, false otherwise
	 * @return the prioritized article queue, or null if articles contains no articles
	 */
	static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles, int startingArticleIndex, boolean rightToLeft) {

		int articleCount = articles.size();
		// An empty folio yields null, which doWork treats as nothing to do.
		if (articleCount < 1) return null;

		// Protect against oddly truncated folios where the current article index isn't actually present
		if (startingArticleIndex < 0 || startingArticleIndex >= articleCount) {
			startingArticleIndex = 0; // fall back to useful place to start
		}

		WindowThenRemainderOrder orderComparator = new WindowThenRemainderOrder(startingArticleIndex, rightToLeft);
		// Every article is added, including those whose manifest is already loaded; the loop skips
		// those when they are polled.
		PriorityBlockingQueue<Article> prioritizedList = new PriorityBlockingQueue<Article>(articleCount, orderComparator);
		for (int i = 0; i < articleCount; i++) {
			prioritizedList.add(articles.get(i));
		}
		return prioritizedList;
	}

	/**
	 * Rebuilds the given priority queue around the given article index.
	 *
	 * @param oldQueue the old queue to reprioritize
	 * @param startingArticleIndex the index of the article to put first
	 * @param rightToLeft true if the folio uses right-to-left reading order, false otherwise
	 * @return the reprioritized queue
	 */
	static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> oldQueue, int startingArticleIndex, boolean rightToLeft) {
		// Only called with more than one article queued; PriorityBlockingQueue rejects an initial
		// capacity below one.
		int articleCount = oldQueue.size();
		WindowThenRemainderOrder orderComparator = new WindowThenRemainderOrder(startingArticleIndex, rightToLeft);
		PriorityBlockingQueue<Article> prioritizedList = new PriorityBlockingQueue<Article>(articleCount, orderComparator);
		// drainTo moves every element to the new queue and leaves the old one empty.
		oldQueue.drainTo(prioritizedList);
		return prioritizedList;
	}

	/**
	 * Prioritizes the order of article parsing so the starting index is the first processed.
	 * When the starting index is above 0, articles at most 3 positions away from it come next:
	 * for left-to-right folios those ahead before those behind, for right-to-left folios those
	 * behind before those ahead, nearer ones first within a direction.
	 * The remaining articles follow, those ahead before those behind.
	 * Thus start index 0 will result in "0 1 2 3". Start index 2 of a left-to-right folio
	 * would result in "2 3 4 1 0".
	 */
	private static final class WindowThenRemainderOrder implements Comparator<Article> {
		final int _initialArticleIndex;
		final boolean _isRightToLeft;
		WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft) {
			_initialArticleIndex = initialArticleIndex;
			_isRightToLeft = isRightToLeft;
		}
		@Override
		public int compare(Article a1, Article a2) {
			int a1Index = a1.getIndex();
			// The start article always sorts first, and the comparator never returns 0.
			if (a1Index == _initialArticleIndex) {
				return -1;
			}
			int a2Index = a2.getIndex();
			if (a2Index == _initialArticleIndex) {
				return 1;
			}

			int a1DistanceFromStart = Math.abs(a1Index - _initialArticleIndex);
			int a2DistanceFromStart = Math.abs(a2Index - _initialArticleIndex);
			boolean a1IsAheadOfStart = (a1Index > _initialArticleIndex);
			boolean a2IsAheadOfStart = (a2Index > _initialArticleIndex);

			// check articles in window first and use it if possible,
			// if not use default algorithm
			final int windowSize = 3;
			// Example, left-to-right with twelve articles and start 5: the window holds 2 to 8 and
			// gives 5 6 7 8 4 3 2, then the rest follow as 9 10 11 1 0. With start 0 the window is
			// skipped.
			if(_initialArticleIndex>0) {
				boolean a1IsInWindow = (a1DistanceFromStart <= windowSize);
				boolean a2IsInWindow = (a2DistanceFromStart <= windowSize);
				if(a1IsInWindow) {
					if(a2IsInWindow) {
						//both in window, follow standard rules
						if(a1IsAheadOfStart != a2IsAheadOfStart) {
							// Inside the window, right-to-left puts articles behind the start
							// ahead of those in front of it.
							if(_isRightToLeft) {
								return (a1IsAheadOfStart ? 1 : -1);
							} else {
								return (a1IsAheadOfStart ? -1 : 1);
							}
						} else {
							return (a1DistanceFromStart < a2DistanceFromStart ? -1 : 1);
						}
					} else {
						//only a1 is in window
						return -1;
					}
				} else {
					if(a2IsInWindow) {
						//only a2 is in window
						return 1;
					}
					//no article in window, go ahead to next rules
				}
			}

			// Prioritize articles ahead over articles behind
			if (a1IsAheadOfStart && !a2IsAheadOfStart) {
				return (-1);
			}
			if (!a1IsAheadOfStart && a2IsAheadOfStart) {
				return (1);
			}
			// Within the same direction, closer articles first for left-to-right, further articles first for right-to-left
			if (_isRightToLeft) {
				// Right-to-left reverses the distance order here: with start 0 and four articles,
				// the order is 0 3 2 1.
				return (a1DistanceFromStart < a2DistanceFromStart ? 1 : -1);
			} else {
				return (a1DistanceFromStart < a2DistanceFromStart ? -1 : 1);
			}
		}
	}

	/**
	 * Progress payload naming the article that just finished parsing.
	 */
	public static final class Progress {
		private Article _article;

		Progress(Article article) {
			_article = article;
		}
	}
}
