/*
 * Holds shared viewing state: the current folio, its anchor scale, the orientation, a cache of
 * per-overlay view models and the fullscreen video model. Setting a different folio removes
 * scroll-position listeners from the old folio and its articles, empties the cache, then
 * dispatches a message carrying the old and new folio. Scalar state is guarded by the instance
 * monitor, the cache by its own monitor.
 */
package pl.welnelix.gdynia.android.folioview.model;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.VideoOverlay;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.ChangeSignalMessage;
import pl.welnelix.gdynia.android.signal.SignalFactory;

@Singleton
public class FolioViewModel {
	/**
	 * Volatile, so getOrientationToRequest, which takes no lock, still sees the latest folio.
	 */
	private volatile Folio _currentFolio = null;
	private volatile float _currentFolioAnchorScale = 1f;
	private volatile Orientation _currentOrientation = null;
	
	/**
	 * Guarded by its own monitor, so getOverlay can use it without holding the instance lock.
	 */
	private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();
	
	private VideoOverlayViewModel _fullscreenVideoOverlay = null;
	
	private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;

	private OverlayBindingActionService _bindingService;

	
	
	
	@Inject
	public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
	    _bindingService = bindingService;
		// Made once here, so its listeners stay registered across folio changes, unlike
		// scroll-position listeners.
		_currentFolioChangedSignal = signalFactory.createSignal();
	}
	
	public synchronized void setCurrentFolio(final Folio folio) {
	    // Forwarded before any comparison, so the binding service is told even when the same folio
	    // is set again.
	    _bindingService.setCurrentFolio(folio);
		synchronized (_currentOverlays) {
			// Only a switch to a different folio, including to null, drops the old listeners and
			// cached models; on the first call _currentFolio is null and nothing is cleared.
			if (_currentFolio != null && _currentFolio != folio) {
				_currentFolio.getScrollPositionChangedSignal().removeAll();
				for(Article article : _currentFolio.getArticles()) {
					article.getScrollPositionChangedSignal().removeAll();
				}
				_currentOverlays.clear();
			}
		}
		ChangeSignalMessage<Folio> signal = null;
		// Setting folio A twice dispatches once: the second call sees no change and builds no
		// message.
		if(_currentFolio != folio) {
			signal = new ChangeSignalMessage<Folio>(_currentFolio, folio, this);
		}
		_currentFolio = folio;
		// Reset on every call, even when the folio is unchanged.
		_currentFolioAnchorScale = 1.0f;
		if(signal != null) {
			// Sent after the field is updated, so listeners calling getCurrentFolio see the new
			// folio; it still runs under the instance lock.
			_currentFolioChangedSignal.dispatch(signal);
		}
	}
	
	public synchronized Folio getCurrentFolio() {
		return _currentFolio;
	}
	
	public synchronized void setCurrentFolioAnchorScale(float anchorScale) {
		_currentFolioAnchorScale = anchorScale;
	}
	
	public synchronized float getCurrentFolioAnchorScale() {
		return _currentFolioAnchorScale;
	}
	
	public synchronized void setCurrentOrientation(Orientation orientation) {
		_currentOrientation = orientation;
	}
	
	public synchronized Orientation getCurrentOrientation() {
		return _currentOrientation;
	}
	
	/**
	 * Only a VideoOverlay gets a model, made on first request and cached, so later calls return
	 * the same instance and keep the first call's article; other overlay types give null and are
	 * not cached.
	 */
	public ContentViewModel<?> getOverlay(final Overlay overlay, final Article article) {
		synchronized (_currentOverlays) {
			ContentViewModel<?> currentOverlay = _currentOverlays.get(overlay);
			if(currentOverlay == null) {
				if(overlay instanceof VideoOverlay)  {
					VideoOverlayViewModel videoModel = new VideoOverlayViewModel((VideoOverlay)overlay, article);
					_currentOverlays.put(overlay, videoModel);
					currentOverlay = videoModel;
				} else {
					currentOverlay = null;
				}
			} 
			return currentOverlay;
		}
	}
	
	public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel model) {
		_fullscreenVideoOverlay = model;
	}
	
	public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
		return _fullscreenVideoOverlay;
	}

	/**
	 * 
	 * @return the orientations supported by the current folio
	 */
	public SupportedOrientations getOrientationToRequest() {
		// Needs a current folio; with none set this dereferences null.
		return _currentFolio.getSupportedOrientations();
	}
	public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
		return _currentFolioChangedSignal;
	}
}
