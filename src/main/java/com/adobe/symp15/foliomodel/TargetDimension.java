/*
 * Serializable pair of sizes stored in normalized order, wide first, so equality and hashing do
 * not depend on which side came first. fromString parses text such as "768x1024" by splitting on
 * 'x'. It then swaps the numbers so the larger is wide and builds the result through the
 * validating constructor.
 */
package com.adobe.symp15.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public final int wideDimension;
	public final int narrowDimension;

	private static Pattern _dimensionParsePattern = null;

	public TargetDimension(int wideDimension, int narrowDimension) {
		// Rejects negatives and a narrow side larger than the wide one, so new
		// TargetDimension(768, 1024) throws; fromString avoids this by swapping first.
		if(wideDimension < 0 || narrowDimension < 0 || wideDimension < narrowDimension) {
			throw new IllegalArgumentException("Invalid target dimensions");
		}
		this.wideDimension = wideDimension;
		this.narrowDimension = narrowDimension;
	}

	@Override
	public boolean equals(Object otherObj) {
		if(otherObj instanceof TargetDimension) {
			TargetDimension other = (TargetDimension)otherObj;
			return other == this ||
				   (wideDimension == other.wideDimension &&
				 	narrowDimension == other.narrowDimension);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// For 1024x768 this gives 1024*37+768 = 38656.
		return wideDimension * 37 + narrowDimension;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%dx%d", this.wideDimension, this.narrowDimension);
	}

	public static TargetDimension fromString(String dimString) {
		// Compiled on first use and then cached in a static field for later calls.
		if(_dimensionParsePattern == null) {
			_dimensionParsePattern = Pattern.compile("x");
		}

		// Null or empty text yields 0x0, which passes the constructor checks.
		if(dimString == null || dimString.isEmpty()) {
			return new TargetDimension(0, 0);
		} else {
			String[] dims = _dimensionParsePattern.split(dimString);
			// "1024" splits into one part and "1024x768x2" into three, so both are rejected;
			// "1024x" also gives one part because split drops trailing empty strings.
			if(dims.length != 2) {
				throw new IllegalArgumentException("Parameter needs to include exactly two numbers " +
						"separated by an 'x'");
			} else {
				// Throws NumberFormatException for a non-numeric part, such as the empty first
				// part of "x768"; "-5x3" parses, swaps to 3 by -5 and is then rejected by the
				// constructor.
				int dim0 = Integer.parseInt(dims[0]);
				int dim1 = Integer.parseInt(dims[1]);
				int widerDim = dim0;
				int narrowerDim = dim1;
				if(dim0 < dim1) {
					widerDim = dim1;
					narrowerDim = dim0;
				}

				return new TargetDimension(widerDim, narrowerDim);
			}
		}
	}
}
