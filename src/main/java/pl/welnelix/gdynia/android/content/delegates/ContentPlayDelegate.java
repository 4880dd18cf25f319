/*
 * Holds the play state and volume of one playable item without driving any playback itself. play,
 * pause and reset change the state only on a real transition, notify the single listener and
 * return whether anything changed. changeVolume validates a volume in the range 0 to 1 and stores
 * it.
 */
package pl.welnelix.gdynia.android.content.delegates;

import pl.welnelix.gdynia.android.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable
{
	private final IPlayableContent _playable;

	private PlayState _state = PlayState.RESET;
	private float _volume = 1;
	/**
	 * Single listener; setting a new one replaces the previous one, and null stops notifications.
	 */
	private OnPlayStateChangedListener _listener;

	public ContentPlayDelegate(final IPlayableContent playable)
	{
		this._playable = playable;
	}

	/** {@inheritDoc} */
	@Override
	public boolean play()
	{
		boolean changed = false;

		// Works from RESET or PAUSED; a second play() returns false without notifying.
		if (_state != PlayState.PLAYING)
		{
			changed = true;
			_state = PlayState.PLAYING;

			if (_listener != null)
			{
				_listener.onPlayStateChange(_playable, PlayState.PLAYING);
			}
		}

		return changed;
	}

	/** {@inheritDoc} */
	@Override
	public boolean pause()
	{
		boolean changed = false;

		// Only a playing item can pause; pause() from RESET returns false and the state stays
		// RESET.
		if (_state == PlayState.PLAYING)
		{
			changed = true;
			_state = PlayState.PAUSED;

			if (_listener != null)
			{
				_listener.onPlayStateChange(_playable, PlayState.PAUSED);
			}
		}

		return changed;
	}

	/** {@inheritDoc} */
	@Override
	public void release()
	{
		if (_state == PlayState.PLAYING)
		{

		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean reset()
	{
		boolean changed = false;

		// Works from PLAYING or PAUSED; resetting an item already in RESET returns false without
		// notifying.
		if (_state != PlayState.RESET)
		{
			changed = true;
			_state = PlayState.RESET;

			if (_listener != null)
			{
				_listener.onPlayStateChange(_playable, PlayState.RESET);
			}
		}

		return changed;
	}

	/** {@inheritDoc} */
	@Override
	public PlayState getPlayState()
	{
		return _state;
	}

	/** {@inheritDoc} */
	@Override
	public void setOnPlayStateChangedListener(final OnPlayStateChangedListener listener)
	{
		this._listener = listener;
	}

	/** {@inheritDoc} */
	@Override
	public boolean changeVolume(final float volume)
	{
		// Out-of-range values are rejected before anything changes, so 1.5 throws and leaves the
		// volume as it was; 0 and 1 are accepted.
		if ((volume < 0) || (volume > 1))
		{
			throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
		}

		boolean changed = false;

		// The listener is not told of volume changes; the result only reports whether the stored
		// value differed.
		if (_volume != volume)
		{
			changed = true;
			_volume = volume;
		}

		return changed;
	}

	/** {@inheritDoc} */
	@Override
	public float getVolume()
	{
		return _volume;
	}

}
