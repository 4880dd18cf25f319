package pl.welnelix.gdynia.android.foliomodel;

/**
 * Interface representing a binding.
 */
public interface IOverlayBinding
{
	
}
