/*
 * Immutable pixel size with value equality, so two sizes compare by their sides and can serve as
 * map keys.
 */
package pl.welnelix.gdynia.android.foliomodel;

/**
 * A width and a height in pixels. Unlike TargetDimension it keeps the order it is given, so it can
 * hold a portrait size.
 */
public class Dimension {

	public final int width;
	public final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * @return true when either side is 0, so the dimension cannot be divided by.
	 */
	public boolean isNull() {
		return width == 0 || height == 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Dimension)) {
			return false;
		}
		Dimension other = (Dimension) obj;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		// Equal sizes always hash alike; for example, 768x1024 gives 37 * 768 + 1024 = 29440.
		return 37 * width + height;
	}

	@Override
	public String toString() {
		// Width comes first, as in 768x1024.
		return width + "x" + height;
	}
}
