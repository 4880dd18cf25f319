/*
 * Overlay that holds other overlays. It keeps separate child lists for portrait and landscape,
 * named states each mapped to a set of strings, and a list of events. Its scalar settings have
 * defaults: layout policy none, scroll indicators shown and a transition duration of 500. The
 * nested LayoutPolicy enum converts the names "none" and "snap".
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import pl.welnelix.gdynia.android.foliomodel.BindableOverlay;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.OverlayEvent;

class ContainerOverlay extends BindableOverlay {
	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
	public boolean showScrollIndicators = true;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public String defaultState;
	public int stateTransitionDuration = 500;
	
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
	/**
	 * LinkedHashMap keeps the states in the order they were put in.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
	public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
	
	public ContainerOverlay(String overlayId) {
		super(overlayId);
	}

	enum LayoutPolicy {
		NONE("none"),
		SNAP("snap");
		
		private String _name;
		
		private LayoutPolicy(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
		
		/**
		 * The match is exact and case-sensitive, so "Snap" throws. A null name throws
		 * IllegalArgumentException instead of returning NONE.
		 */
		public static LayoutPolicy fromString(CharSequence name) {
			LayoutPolicy result = null;
			
			if (name != null) {
				for (LayoutPolicy layoutPolicy : LayoutPolicy.values()) {
					if (layoutPolicy.toString().contentEquals(name)) {
						result = layoutPolicy;
						break;
					}
				}
			}
			
			if (result == null) {
				throw new IllegalArgumentException("Unknown container overlay layout type");
			}
			
			return result;
		}
	}
}
