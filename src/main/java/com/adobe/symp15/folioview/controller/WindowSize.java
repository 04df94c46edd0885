/*
 * Tracks which WindowLocation slots around a view are enabled, with one boolean per enum constant
 * indexed by ordinal, plus a center location that offsets are measured from. A new window starts
 * fully disabled; setLocationsToInitialValues enables each slot whose constant reports enabled,
 * and the copy and disable methods move flags between windows. The slice methods narrow the set to
 * one row or column around the center, and the unconsume variants also write the surviving offset
 * span into the caller's two-element range. The center must be set before any slice method runs,
 * or its switch throws.
 */
package com.adobe.symp15.folioview.controller;

public class WindowSize {
	private WindowLocation _centerLocation;
	/**
	 * The array is sized from the enum, so each constant has a slot at its ordinal and a new
	 * constant gets one automatically.
	 */
	private final boolean[] _locations = new boolean[WindowLocation.values().length];
	
	public WindowSize() {
		setLocationsToDisabled();
	}
	
	public void setCenterLocation(WindowLocation location) {
		_centerLocation = location;
	}
	
	public WindowLocation getCenterLocation() {
		return _centerLocation;
	}
	
	public void setLocationsToDisabled() {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = false;
		}
	}
	
	public void setLocationsToInitialValues() {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = location.isEnabled();
		}
	}
	
	/**
	 * Stops at the first enabled slot; a newly constructed window returns false.
	 */
	public boolean containsEnabledWindowLocation() {
		boolean hasEnabledLocation = false;
		for (boolean location : _locations) {
			if (location) {
				hasEnabledLocation = true;
				break;
			}
		}
		return hasEnabledLocation;
	}
	
	public boolean containsEnabledRightSideWindowLocation() {
		return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
	}
	
	public boolean containsEnabledLeftSideWindowLocation() {
		return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
	}

	/**
	 * Clears every slot that is enabled in the other window and leaves the rest unchanged, which
	 * subtracts that window's set from this one.
	 */
	public void disableFrom(WindowSize windowSize) {
		for (WindowLocation location : WindowLocation.values()) {
			if (windowSize.get(location)) {
				_locations[location.ordinal()] = false;
			}
		}
	}
	
	public void copyEnabledWindowLocations(WindowSize windowSize) {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = windowSize.get(location);
		}
	}
	
	/**
	 * Keeps only the right-side flags from the other window and takes the first enabled one in
	 * enum order as the new center, so NEAR_RIGHT wins over FAR_RIGHT; if neither is enabled, the
	 * center stays null.
	 */
	public void copyEnabledRightWindowLocations(WindowSize windowSize) {
		// clear
		_centerLocation = null;
		
		for (WindowLocation location : WindowLocation.values()) {
			switch (location) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
				boolean locationVal = windowSize.get(location);
				if (locationVal && _centerLocation == null) {
					_centerLocation = location;
				}
				_locations[location.ordinal()] = locationVal;
				break;
			default:
				_locations[location.ordinal()] = false;
			}
		}
	}
	/**
	 * Mirrors the right-side copy: with NEAR_LEFT off and FAR_LEFT on, the center becomes
	 * FAR_LEFT.
	 */
	public void copyEnabledLeftWindowLocations(WindowSize windowSize) {
		// clear
		_centerLocation = null;
		for (WindowLocation location : WindowLocation.values()) {
			switch (location) {
			case NEAR_LEFT:
			case FAR_LEFT:
				boolean locationVal = windowSize.get(location);
				if (locationVal && _centerLocation == null) {
					_centerLocation = location;
				}
				_locations[location.ordinal()] = locationVal;
				break;
			default:
				_locations[location.ordinal()] = false;
			}
		}
	}
	

	/**
	 * A side center keeps only its own slot, and an IN_VIEW center keeps the vertical column; any
	 * other center reaches the exception.
	 */
	public void consumeVerticalSlice() {
		switch(_centerLocation) {
		case NEAR_RIGHT:
		case FAR_RIGHT:
		case NEAR_LEFT:
		case FAR_LEFT:
			// only center position available
			int centerOrdinal = _centerLocation.ordinal();
			for (int i = 0; i < _locations.length; i++) {
				if (i != centerOrdinal) {
					_locations[i] = false;
				} 
			}
			break;
		case IN_VIEW:
			for (int i = 0; i < _locations.length; i++) {
				WindowLocation location = WindowLocation.values()[i];
				switch (location) {
				case IN_VIEW:
				case NEAR_DOWN:
				case NEAR_UP:
				case FAR_DOWN:
				case FAR_UP:
					// only the center column is valid; its locations keep their state
					break;
				default:
					_locations[i] = false;
				}
			}
			break;
		default:
			throw new IllegalStateException("Unsupported location for vertical slice "+_centerLocation);
		}
		
	}

	/**
	 * For a side center, range collapses to centerOffset when its slot is enabled, and both ends
	 * become -1 otherwise. For IN_VIEW, each enabled column slot sits at centerOffset plus its
	 * distance, survives only within minRow..maxRow, and widens range to cover it.
	 */
	public void unconsumeAroundVerticalSlice(int [] range, int centerOffset, int minRow, int maxRow) {
		switch(_centerLocation) {
		case NEAR_RIGHT:
		case FAR_RIGHT:
		case NEAR_LEFT:
		case FAR_LEFT:
			// only center position available
			int centerOrdinal = _centerLocation.ordinal();
			for (int i = 0; i < _locations.length; i++) {
				if (i == centerOrdinal) {
					// collapse the range onto the center if this location is valid, otherwise mark it empty
					if (_locations[i]) {
						range[0] = centerOffset;
						range[1] = centerOffset;
					} else {
						range[0] = -1;
						range[1] = -1;
					}
				} else {
					_locations[i] = false;
				}
			}
			break;
		case IN_VIEW:
			range[0] = centerOffset;
			range[1] = centerOffset;
			for (int i = 0; i < _locations.length; i++) {
				if (_locations[i]) {
					WindowLocation location = WindowLocation.values()[i];
					switch (location) {
					case IN_VIEW:
					case NEAR_DOWN:
					case NEAR_UP:
					case FAR_DOWN:
					case FAR_UP:
						// only the center column is valid
						int distanceFromViewCenter = centerOffset+location.getDistanceFromInView();
						// Example: centerOffset 0, minRow 0, maxRow 5. NEAR_UP (-1) and FAR_UP
						// (-2) fall below minRow and are cleared, while NEAR_DOWN (1) and FAR_DOWN
						// (2) stay, giving range [0, 2].
						_locations[i] = _locations[i] && (distanceFromViewCenter >= minRow) && (distanceFromViewCenter <= maxRow);
						if (_locations[i]) {
							if (distanceFromViewCenter < range[0]) {
								range[0] = distanceFromViewCenter;
							} else if (distanceFromViewCenter > range[1]) {
								range[1] = distanceFromViewCenter;
							}
						}
						break;
					default:
						_locations[i] = false;
					}
				}
			}
			break;
		default:
			throw new IllegalStateException("Unsupported location for vertical slice "+_centerLocation);
		}
	}
	
	public void unconsumeAroundHorizontalSlice(int [] range, int centerOffset, int minCol, int maxCol) {
		switch(_centerLocation) {
		case NEAR_RIGHT:
		case FAR_RIGHT:
		case NEAR_LEFT:
		case FAR_LEFT:
		case IN_VIEW:
			// offsets are measured relative to the center location
			range[0] = centerOffset;
			range[1] = centerOffset;
			for (int i = 0; i < _locations.length; i++) {
				if (_locations[i]) {
					WindowLocation location = WindowLocation.values()[i];
					switch (location) {
					case NEAR_RIGHT:
					case FAR_RIGHT:
					case NEAR_LEFT:
					case FAR_LEFT:
					case IN_VIEW:
						// only the center row is valid
						int distanceFromViewCenter = location.getDistanceFromInView()+centerOffset-_centerLocation.getDistanceFromInView();

						_locations[i] = _locations[i] && (distanceFromViewCenter >= minCol) && (distanceFromViewCenter <= maxCol);
						if (_locations[i]) {
							if (distanceFromViewCenter < range[0]) {
								range[0] = distanceFromViewCenter;
							} else if (distanceFromViewCenter > range[1]) {
								range[1] = distanceFromViewCenter;
							}
						}
						break;
					default:
						_locations[i] = false;
					}
				}
			}
			break;
		default:
			throw new IllegalStateException("Unsupported location for horizontal slice "+_centerLocation);
		}
	}

	public boolean get(WindowLocation location) {
		return _locations[location.ordinal()];
	}


}
