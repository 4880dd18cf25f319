/*
 * Decides when a fixed group of content items counts as ready, and tells a listener to show or
 * hide the group under a key. Each item is placed in a ready set or a pending set by comparing the
 * ordinal of its lifecycle ready state with a threshold. The handler registers itself with every
 * item's lifecycle delegate, and each later dispatch re-sorts the item that changed. Dispatches
 * from other threads are reposted to the UI thread. A shown flag makes the listener calls fire
 * only when the state changes, and setEnabled can detach the handler or re-attach it.
 */
package pl.welnelix.gdynia.android.content;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.content.overlays.IOverlayView;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * Collects content from the content signal and notifies a listener
 * when all content are in a ready state.
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {
	// When content start to appear, and when they're considered ready
	// enough to hide the placeholder.
	public interface ContentReadyListener {
		void onShowContent(Object key);
		void onHideContent(Object key);
	}

	private final ThreadUtils _threadUtils;
	private final Object _key;
	private final ContentReadyListener _listener;
	private final List<IContent> _contentList;  // original content list
	private final IContentLifecycle.ReadyState _readyState;
	private final int _readyStateOrdinal;
	private final Set<IContent> _pendingContent = new HashSet<IContent>();
	private final Set<IContent> _readyContent = new HashSet<IContent>();
	/**
	 * While false, dispatches are ignored and the handler is not registered with any item.
	 */
	private boolean _enabled = true;
	/**
	 * Remembers the last notification, so repeated updates do not call onShowContent or
	 * onHideContent twice in a row.
	 */
	private boolean _contentShown = false;

	public ContentReadyHandler(final Object key, final List<IContent> contentList,
	                           final ContentReadyListener listener, final IContentLifecycle.ReadyState readyState,
	                           final ThreadUtils threadUtils
	                           ) {
		_threadUtils = threadUtils;
		_key = key;
		_listener = listener;
		_contentList = contentList;
		_readyState = readyState;
		// Readiness depends on enum order: an item is ready when its state ordinal is at or past
		// this one. For example, with a threshold ordinal of 2, a state with ordinal 3 is ready
		// and one with ordinal 1 is pending.
		_readyStateOrdinal = readyState.ordinal();
		for (final IContent content : contentList) {
			final IContentLifecycle.ReadyState contentReadyState = content.getLifecycleDelegate().getReadyState();
			if (contentReadyState.ordinal() >= _readyStateOrdinal) {
				_readyContent.add(content);
			} else {
				_pendingContent.add(content);
			}
			content.getLifecycleDelegate().addReadyToDisplayHandler(this);
		}
		// With an empty list or all items already ready, onShowContent fires from inside the
		// constructor.
		updateContentShown();
	}

	public void setEnabled(final boolean enable) {
		if (_enabled != enable) {
			_enabled = enable;
			for (final IContent content : _contentList) {
				if (_enabled) {
					final IContentLifecycle.ReadyState contentReadyState = content.getLifecycleDelegate().getReadyState();
					if (contentReadyState.ordinal() >= _readyStateOrdinal) {
						_readyContent.add(content);
						_pendingContent.remove(content);
					} else {
						_pendingContent.add(content);
						_readyContent.remove(content);
					}
					content.getLifecycleDelegate().addReadyToDisplayHandler(this);
				} else {
					// Disabling unregisters the handler and empties both sets but sends no
					// listener call, so _contentShown keeps its last value.
					content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
					_pendingContent.clear();
					_readyContent.clear();
				}
			}
			// After re-enabling, the sets are rebuilt from the items' current states, and the
			// listener is called only if the result differs from the remembered _contentShown.
			if (_enabled) {
				updateContentShown();
			}
		}
	}

	@Override
	public void onDispatch(final IContent data) {
		// Reposts itself to the UI thread, so the sets and the shown flag are only changed on the
		// main thread. The _enabled check therefore happens after the hop.
		if (!_threadUtils.isMainThread()) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onDispatch(data);
				}
			});
		} else if (_enabled) {
			// Each dispatched item is sorted into a set, even one that is not in the original
			// list.
			final IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
			if (readyState.ordinal() >= _readyStateOrdinal) {
				_readyContent.add(data);
				_pendingContent.remove(data);
			} else {
				_pendingContent.add(data);
				_readyContent.remove(data);
			}

			DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, " +
							"readyCount=%d, %s %s", _key, readyState, _readyState, _pendingContent.size(),
			                _readyContent.size(), data.getClass().getSimpleName(), data instanceof  IOverlayView ?
			                ((IOverlayView)data).getData().id : null
			);

			updateContentShown();
		}
	}

	/**
	 * Only changes in the pending set's emptiness reach the listener. For example, going from one
	 * pending item to zero calls onShowContent once, and a later item falling back below the
	 * threshold calls onHideContent.
	 */
	private void updateContentShown() {
		if (_pendingContent.isEmpty()) {
			if (!_contentShown) {
				_contentShown = true;
				_listener.onShowContent(_key);
			}
		} else {
			if (_contentShown) {
				_contentShown = false;
				_listener.onHideContent(_key);
			}
		}
	}
}
