package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an overlay action to pause an overlay state animation.
 */
public final class PauseOverlayAction extends OverlayAction
{
}
