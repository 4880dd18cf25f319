package pl.welnelix.gdynia.android.content;

import pl.welnelix.gdynia.android.content.delegates.IPlayable;

/**
 * Content that exposes a playback delegate.
 */
public interface IPlayableContent
{
    /**
     * Returns the delegate that controls this content's playback.
     */
    IPlayable getPlayDelegate();
}
