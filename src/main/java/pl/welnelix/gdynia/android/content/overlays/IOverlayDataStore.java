package pl.welnelix.gdynia.android.content.overlays;

import pl.welnelix.gdynia.android.foliomodel.Overlay;

/** An interface that defines objects that can store data associated with specific overlays. */
public interface IOverlayDataStore
{
	/***********************************************
	 *	Public Interface
	 **********************************************/

	/** Retrieves data associated with a specific overlay in the data store.
	  * @param overlay - The overlay whose data we are retrieving from the data store.
	  * @return The data for the targeted overlay in the data store. */
	Object retrieveDataForOverlay(Overlay overlay);

	/** Stores data for a target overlay in the data store. The given data will overwrite any
	  * existing data in the data store for the given overlay.
	  * @param overlay - The overlay whose data we want to store.
	  * @param data - The data to associate with the target overlay. */
	void storeDataForOverlay(Overlay overlay, Object data);
}
