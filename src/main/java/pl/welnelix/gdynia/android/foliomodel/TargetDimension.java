/*
 * Holds a pair of non-negative sizes with the larger one first, and converts to and from text of
 * the form "1024x768". The constructor only accepts values that are already ordered. fromString
 * accepts either order and swaps the values before constructing. A null or empty string yields
 * 0x0. equals and hashCode both compare the two fields, so equal instances work as map keys.
 */
package pl.welnelix.gdynia.android.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Compiled on the first fromString call and reused for every later call.
	 */
	private static Pattern _dimensionParsePattern = null;
	public final int wideDimension;
	public final int narrowDimension;
	
	public TargetDimension(int d1, int d2) {
		// Rejects unordered input such as (768, 1024). Text with the values in either order should
		// go through fromString, which swaps them first.
		if (d1 < 0 || d2 < 0 || d1 < d2) {
			throw new IllegalArgumentException("Invalid target dimensions");
		}
		wideDimension = d1;
		narrowDimension = d2;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = true;
		
		if (obj instanceof TargetDimension) {
			TargetDimension otherObj = (TargetDimension)obj;
			if (otherObj == this) {
				// Same object
			} else if (wideDimension != otherObj.wideDimension || narrowDimension != otherObj.narrowDimension) {
				// Different values
				isEqual = false;
			}
		} else {
			// Different class
			isEqual = false;
		}
		
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// Mixes both fields so that equal objects hash equally. For example, 1024x768 gives
		// 37*1024+768 = 38656.
		return 37 * wideDimension + narrowDimension;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%dx%d", wideDimension, narrowDimension);
	}
	
	public static TargetDimension fromString(String str) {
		TargetDimension result;
		
		if (_dimensionParsePattern == null) {
			_dimensionParsePattern = Pattern.compile("x");
		}
		
		if (str == null || str.isEmpty()) {
			// No specific values
			result = new TargetDimension(0, 0);
		} else {
			// "1024x768" splits into two parts. "1024" and "1024x" give one part, because trailing
			// empty strings are dropped, and "1x2x3" gives three; each of these throws. "x768"
			// passes this check, but parseInt then throws on the empty first part.
			String[] parts = _dimensionParsePattern.split(str);
			if (parts.length != 2) {
				throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
			}
			
			int d1 = Integer.parseInt(parts[0]);
			int d2 = Integer.parseInt(parts[1]);
			
			// "768x1024" becomes 1024x768 here. A negative value still reaches the constructor and
			// is rejected there.
			if (d1 < d2) {
				// The larger value becomes the wide dimension
				int tmp = d1;
				d1 = d2;
				d2 = tmp;
			}
			
			result = new TargetDimension(d1, d2);
		}
		
		return result;
	}
}
