/*
 * Lets an overlay expose the tracker that reports its analytics events.
 */
package pl.welnelix.gdynia.android.analytics.overlays;

public interface ITrackableOverlay
{
	OverlayTracker getTracker();
}
