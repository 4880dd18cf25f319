/*
 * Contract for content that can be played, paused and reset, with a listener for state transitions
 * and a volume setting.
 */
package pl.welnelix.gdynia.android.content.delegates;

import pl.welnelix.gdynia.android.content.IPlayableContent;

public interface IPlayable
{
	enum PlayState
	{
		RESET,

		PLAYING,

		PAUSED
	}

	interface OnPlayStateChangedListener
	{
		void onPlayStateChange(final IPlayableContent playable, final PlayState state);
	}

	/**
	 * In ContentPlayDelegate, each boolean result reports whether the call changed the state or
	 * the volume.
	 */
	abstract boolean play();

	abstract boolean pause();

	abstract void release();

	abstract boolean reset();

	abstract PlayState getPlayState();

	abstract void setOnPlayStateChangedListener(final OnPlayStateChangedListener listener);

	abstract boolean changeVolume(final float volume);

	abstract float getVolume();
}
