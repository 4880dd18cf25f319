package pl.welnelix.gdynia.android.foliomodel;

/**
 * Encapsulates an overlay action in some way.
 */
public interface IOverlayActionContainer
{
}
