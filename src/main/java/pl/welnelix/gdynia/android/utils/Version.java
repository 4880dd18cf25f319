/*
 * Immutable value type holding up to three numeric version parts, built directly or parsed from
 * text. compareTo orders by major, then minor, then patch. equals and hashCode use the same three
 * fields, so versions that differ only in whether a zero patch was written stay equal and have
 * equal hashes.
 */
package pl.welnelix.gdynia.android.utils;

import java.io.Serializable;

/**
 * A dotted version number with two or three parts, such as 1.7 or 32.0.0. A missing part counts
 * as 0 when versions are compared, so 1.7 equals 1.7.0. toString keeps the number of parts given,
 * and its output parses back to an equal object through fromString.
 */
public class Version implements Comparable<Version>, Serializable {
	private static final long serialVersionUID = 1L;

	private final int _major;
	private final int _minor;
	private final int _patch;
	/**
	 * Whether a patch part was given; only toString reads it.
	 */
	private final boolean _hasPatch;

	public Version(int major, int minor) {
		_major = major;
		_minor = minor;
		_patch = 0;
		_hasPatch = false;
	}

	public Version(int major, int minor, int patch) {
		_major = major;
		_minor = minor;
		_patch = patch;
		_hasPatch = true;
	}

	/**
	 * Parses "major", "major.minor" or "major.minor.patch". Malformed text throws
	 * NumberFormatException.
	 */
	public static Version fromString(String version) {
		String[] parts = version.trim().split("\\.");
		int major = Integer.parseInt(parts[0].trim());
		int minor = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
		if (parts.length > 2) {
			return new Version(major, minor, Integer.parseInt(parts[2].trim()));
		}
		return new Version(major, minor);
	}

	@Override
	public int compareTo(Version other) {
		if (_major != other._major) {
			// Comparing the parts instead of subtracting them avoids int overflow for large or
			// negative parts.
			return _major < other._major ? -1 : 1;
		}
		if (_minor != other._minor) {
			return _minor < other._minor ? -1 : 1;
		}
		if (_patch != other._patch) {
			return _patch < other._patch ? -1 : 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Version)) {
			return false;
		}
		return compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		return (31 * _major + _minor) * 31 + _patch;
	}

	@Override
	public String toString() {
		return _hasPatch ? (_major + "." + _minor + "." + _patch) : (_major + "." + _minor);
	}
}
