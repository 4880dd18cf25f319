/*
 * Holds a reading position as four ints plus an options flag that can still be changed. Equality
 * and hashing use only the four ints, so two positions that differ only in their options compare
 * equal and hash alike. The shared all-zero BEGINNING constant refuses any change to its options.
 */
package pl.welnelix.gdynia.android.model;

import java.io.Serializable;

/**
 * A reading position: the pixel offset inside the focused item and the first, last and focused
 * indexes of the visible window. Apart from the options, which tell the view how to apply the
 * position, it is immutable. It is stored in the article table as a serialized blob.
 */
public class ScrollPosition implements Serializable {
	/**
	 * Instances are stored as serialized blobs, so changing this value would make rows already
	 * written fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public enum ScrollPositionOptions {
		NONE,
		FORCE_LIFECYCLE_UPDATE,
		FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
	}

	public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

	private final int _pixelOffset;
	private final int _firstIndex;
	private final int _lastIndex;
	private final int _focusIndex;
	/**
	 * Not final and not part of equals or hashCode; it starts as NONE and is only replaced through
	 * setOptions.
	 */
	private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

	public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
		_pixelOffset = pixelOffset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
	}

	public int getPixelOffset() {
		return _pixelOffset;
	}

	public int getFirstIndex() {
		return _firstIndex;
	}

	public int getLastIndex() {
		return _lastIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	public ScrollPositionOptions getOptions() {
		return _options;
	}

	/**
	 * BEGINNING is shared, so its options stay NONE.
	 */
	public void setOptions(ScrollPositionOptions options) {
		// This is an identity test, so a separately built all-zero position is still allowed to
		// take options.
		if (this != BEGINNING) {
			// A null argument becomes NONE, so this setter never leaves the field null.
			_options = (options != null) ? options : ScrollPositionOptions.NONE;
		}
	}

	/**
	 * @return true when both positions show the same window of indexes.
	 */
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		// The pixel offset and the focus are ignored: (10, 2, 5, 3) and (0, 2, 5, 4) share the
		// window 2..5.
		return other != null && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
	}

	/**
	 * The options are left out: they say how to apply a position, not where it is.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ScrollPosition)) {
			return false;
		}
		ScrollPosition other = (ScrollPosition) obj;
		return _pixelOffset == other._pixelOffset && _firstIndex == other._firstIndex
			&& _lastIndex == other._lastIndex && _focusIndex == other._focusIndex;
	}

	@Override
	public int hashCode() {
		// For example, (1, 2, 3, 4) gives ((31 + 2) * 31 + 3) * 31 + 4 = 31810, and BEGINNING
		// hashes to 0.
		return ((31 * _pixelOffset + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
	}

	@Override
	public String toString() {
		return "[ScrollPosition offset=" + _pixelOffset + " first=" + _firstIndex + " last=" + _lastIndex
			+ " focus=" + _focusIndex + " options=" + _options + "]";
	}
}
