/*
 * Groups one tile's position index, content asset, bounds rectangle and two thumbnail assets. Its
 * overlay list starts empty and is filled by callers after construction; the reference is final
 * but the list stays mutable.
 */
package pl.welnelix.gdynia.android.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {
	public final int index;
	public final Asset content;
	public final Rect bounds;
	public final Asset browseThumbnail;
	public final Asset scrubberThumbnail;
	public final List<Overlay> overlays = new ArrayList<Overlay>();
	
	public Tile(int idx, Asset asset, Rect tileBounds, Asset tileBrowseThumbnail, Asset tileScrubberThumbnail) {
		index = idx;
		content = asset;
		bounds = tileBounds;
		browseThumbnail = tileBrowseThumbnail;
		scrubberThumbnail = tileScrubberThumbnail;
	}
}
