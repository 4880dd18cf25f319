/*
 * Two screen orientations whose toString gives the labels "Portrait" and "Landscape".
 */
package pl.welnelix.gdynia.android.model;

public enum Orientation
{
	PORTRAIT("Portrait"),
	LANDSCAPE("Landscape");

	String _orientation;

	@Override
	public String toString() {
		return _orientation;
	}

	Orientation(String orientation) {
		_orientation = orientation;
	}
}
