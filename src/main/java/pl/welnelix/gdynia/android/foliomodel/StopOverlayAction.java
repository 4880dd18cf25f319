package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an overlay action to stop an overlay state animation.
 */
public final class StopOverlayAction extends OverlayAction
{
}
