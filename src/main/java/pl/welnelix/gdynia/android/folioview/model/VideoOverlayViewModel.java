/*
 * View model for one video overlay that keeps its seek position, playing flag and finished-seek
 * time and owns an analytics tracker. Seek and playing state are guarded by the inherited
 * read/write lock, and their setters can dispatch a change signal after the lock is released.
 */
package pl.welnelix.gdynia.android.folioview.model;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.analytics.overlays.VideoOverlayTracker;
import pl.welnelix.gdynia.android.content.overlays.CustomVideoView;
import pl.welnelix.gdynia.android.foliomodel.VideoOverlay;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay>{
	private int _seekTime = 0;
	private boolean _isPlaying = false;
	//if >=0 finished playing, value is last seek time
	private int _finishedPlayingSeekTime = -1;
	
	/**
	 * Field initializers run after the ContentViewModel constructor has injected _signalFactory,
	 * so it is already set here.
	 */
	private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
	private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
	private VideoOverlayTracker _tracker;
	
	public VideoOverlayViewModel(VideoOverlay model, Article article) {
		super(model, article);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_tracker = new VideoOverlayTracker(model, article);
	}
	
	public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
		return _seekTimeChangedSignal;
	}
	
	/**
	 * The value is stored under the write lock but the signal is sent after unlocking, so
	 * listeners can call getSeekTime without waiting; the view is the message, telling listeners
	 * which view caused the change. With NO the value changes silently.
	 */
	public void setSeekTime(final int seekTime, final CustomVideoView view, final DispatchChange dispatch) {
		_writeLock.lock();
		try {
			_seekTime = seekTime;
		} finally {
			_writeLock.unlock();
		}
		
		if (dispatch == DispatchChange.YES) {
			_seekTimeChangedSignal.dispatch(view);
		}
	}
	
	/**
	 * The read lock lets many readers run together but waits for a writer in setSeekTime or reset.
	 */
	public int getSeekTime() {
		_readLock.lock();
		try {
			return _seekTime;
		} finally {
			_readLock.unlock();
		}
	}
	
	public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
		return _isPlayingChangedSignal;
	}
	
	public void setPlaying(final boolean playing, final Object sender, final DispatchChange dispatch) {
		_writeLock.lock();
		try{
			_isPlaying = playing;
		} finally {
			_writeLock.unlock();
		}
		
		if(dispatch == DispatchChange.YES) {
			_isPlayingChangedSignal.dispatch(sender);
		}
	}
	
	public boolean isPlaying() {
		_readLock.lock();
		try {
			return _isPlaying;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Unlike seek and playing state, this value is read and written without the lock; -1 means not
	 * finished.
	 */
	public void setFinishedSeekTime(int seekWhenFinished) {
		_finishedPlayingSeekTime = seekWhenFinished;
	}
	
	public int getFinishedSeekTime() {
		return _finishedPlayingSeekTime;
	}
	
	/**
	 * Clears seek and playing state in one locked step, sends no signal and leaves the finished
	 * seek time as it was.
	 */
	public void reset() {
		_writeLock.lock();
		try {
			_isPlaying = false;
			_seekTime = 0;
		} finally {
			_writeLock.unlock();
		}
	}
	
	public VideoOverlayTracker getTracker() {
		return _tracker;
	}
}
