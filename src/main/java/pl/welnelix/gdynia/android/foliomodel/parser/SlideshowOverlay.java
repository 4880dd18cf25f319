/*
 * Slideshow overlay whose settings control crossfade, autostart, looping, order and tap or swipe
 * input. It keeps a layout and a map of assets for each orientation. The nested Button and Layout
 * classes describe the button rectangles and display area that a layout holds.
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

import android.graphics.Rect;

import java.util.LinkedHashMap;
import java.util.List;

import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.Overlay;

class SlideshowOverlay extends Overlay {
	public boolean 			crossFadeImages = true;
	public float 			crossFadeImageDelay = 0.5f;
	public boolean 			defaultSelected = true;
	public boolean 			autoStart = false;
	public float			autoStartDelay = 0.0f;
	public int				loopCount = -1;
	public boolean			reverseImageOrder = false;
	public boolean			tapEnabled = true;
	public boolean			swipeEnabled = true;
	public boolean			swipeStop = false;
	public float 			autoTransitionDuration = 2.0f;
	public boolean			autoPlayStopAtLast = false; 
	
	public Layout 			portraitLayout;
	public Layout 			landscapeLayout;

	/**
	 * LinkedHashMap keeps assets in insertion order under their string keys. Both maps stay null
	 * until assigned.
	 */
	public LinkedHashMap<String, Asset>	portraitAssets;
	public LinkedHashMap<String, Asset>	landscapeAssets;
	
	/**
	 * Each button has a bounds rectangle, a target id, a stop flag, and default and selected ids.
	 */
	static final class Button {
		public Rect 	bounds;
		public String 	targetId;
		public boolean 	stopEnabled;
		public String 	defaultId;
		public String 	selectedId;
	}
	
	/**
	 * A layout combines its button list with the rectangle that the slides are shown in.
	 */
	static final class Layout {
		public List<Button> buttons;
		public Rect 		displayBounds;
	}
	
	public SlideshowOverlay(String overlayId) {
		super(overlayId);
	}
}
