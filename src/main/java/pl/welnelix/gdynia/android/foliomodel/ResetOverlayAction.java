package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an overlay action to return an overlay to its default state.
 */
public final class ResetOverlayAction extends OverlayAction
{
}
