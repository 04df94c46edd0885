package com.adobe.symp15.foliomodel;

/**
 * An immutable width and height in pixels. Unlike TargetDimension it keeps its orientation, so
 * 768x1024 and 1024x768 are different.
 */
public class Dimension {
	/**
	 * 0x0, the value of a size that is not known.
	 */
	public static final Dimension NULL = new Dimension();

	public final int width;
	public final int height;

	public Dimension() {
		this(0, 0);
	}

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * True only for 0x0.
	 */
	public boolean isNull() {
		// Negative sizes are neither null nor valid.
		return width == 0 && height == 0;
	}

	/**
	 * True when both sides are above 0, i.e. a bitmap of this size can be made.
	 */
	public boolean isValid() {
		return width > 0 && height > 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Dimension)) return false;
		Dimension other = (Dimension) o;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		// Orientation changes the hash: 768x1024 gives 31*768+1024 = 24832, and 1024x768 gives
		// 32512.
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return String.format("%dx%d", width, height);
	}
}
