/*
 * Tracks which window locations are enabled, as one flag per WindowLocation indexed by ordinal,
 * along with a center location that anchors the index arithmetic. A caller enables a starting set
 * and may narrow it to one side with the copy methods. It then either reduces the set to a column
 * with consumeVerticalSlice, or maps the enabled locations onto item indexes with the unconsume
 * methods. Those methods clip to the given bounds and report the covered span in a two-element
 * array. The slice and unconsume methods switch on the center, so it must be set first, and a null
 * center throws NullPointerException.
 */
package pl.welnelix.gdynia.android.folioview.controller;

public class WindowSize
{
	/**
	 * Sized from the enum so every constant has a slot, and every index used on this array is an
	 * ordinal.
	 */
	private final boolean[] _locations = new boolean[WindowLocation.values().length];
	private WindowLocation _centerLocation;

	public WindowSize()
	{
		setLocationsToDisabled();
	}

	public void setCenterLocation(WindowLocation centerLocation)
	{
		_centerLocation = centerLocation;
	}

	public WindowLocation getCenterLocation()
	{
		return _centerLocation;
	}

	public void setLocationsToDisabled()
	{
		for (WindowLocation windowLocation : WindowLocation.values())
		{
			_locations[windowLocation.ordinal()] = false;
		}
	}

	/**
	 * Every constant is currently declared enabled, so this turns on all nine flags.
	 */
	public void setLocationsToInitialValues()
	{
		for (WindowLocation windowLocation : WindowLocation.values())
		{
			_locations[windowLocation.ordinal()] = windowLocation.isEnabled();
		}
	}

	public boolean containsEnabledWindowLocation()
	{
		boolean contains = false;
		for (boolean isEnabled : _locations)
		{
			if (isEnabled)
			{
				contains = true;
				break;
			}
		}
		return contains;
	}

	public boolean containsEnabledRightSideWindowLocation()
	{
		return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
	}

	public boolean containsEnabledLeftSideWindowLocation()
	{
		return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
	}

	public void copyEnabledWindowLocations(WindowSize windowSize)
	{
		for (WindowLocation windowLocation : WindowLocation.values())
		{
			_locations[windowLocation.ordinal()] = windowSize.get(windowLocation);
		}
	}

	/**
	 * Keeps only the right-side flags from the source and clears the rest. The center becomes the
	 * first enabled right location in declaration order, so NEAR_RIGHT wins when both are enabled,
	 * and the center stays null when neither is.
	 */
	public void copyEnabledRightWindowLocations(WindowSize windowSize)
	{
		_centerLocation = null;

		for (WindowLocation windowLocation : WindowLocation.values())
		{
			switch (windowLocation)
			{
				case FAR_RIGHT:
				case NEAR_RIGHT:
					boolean isEnabled = windowSize.get(windowLocation);
					if (isEnabled && _centerLocation == null)
					{
						_centerLocation = windowLocation;
					}
					_locations[windowLocation.ordinal()] = isEnabled;
					break;

				default:
					_locations[windowLocation.ordinal()] = false;
					break;
			}
		}
	}

	/**
	 * NEAR_LEFT is declared before FAR_LEFT, so it becomes the center when both are enabled.
	 */
	public void copyEnabledLeftWindowLocations(WindowSize windowSize)
	{
		_centerLocation = null;

		for (WindowLocation windowLocation : WindowLocation.values())
		{
			switch (windowLocation)
			{
				case FAR_LEFT:
				case NEAR_LEFT:
					boolean isEnabled = windowSize.get(windowLocation);
					if (isEnabled && _centerLocation == null)
					{
						_centerLocation = windowLocation;
					}

					_locations[windowLocation.ordinal()] = isEnabled;
					break;

				default:
					_locations[windowLocation.ordinal()] = false;
					break;
			}
		}
	}

	/**
	 * For a side center, only that center's flag is left, and its value is unchanged. For IN_VIEW,
	 * the whole column of in-view, up and down is forced to enabled whatever it held before. An up
	 * or down center throws.
	 */
	public void consumeVerticalSlice()
	{
		switch (_centerLocation)
		{
			case NEAR_LEFT:
			case FAR_LEFT:
			case NEAR_RIGHT:
			case FAR_RIGHT:
				final int locationOrdinal = _centerLocation.ordinal();
				for (int i = 0; i < _locations.length; i++)
				{
					// if not ordinal of center location
					if (i != locationOrdinal)
					{
						// disable
						_locations[i] = false;
					}
				}
				break;

			case IN_VIEW:
				for (int i = 0; i < _locations.length; i++)
				{
					final WindowLocation location = WindowLocation.values()[i];
					switch (location)
					{
						case IN_VIEW:
						case NEAR_UP:
						case NEAR_DOWN:
						case FAR_UP:
						case FAR_DOWN:
							_locations[location.ordinal()] = true;
							break;

						default:
							_locations[location.ordinal()] = false;
							break;
					}
				}
				break;

			default:
				throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
		}
	}

	/**
	 * Writes into range[0] and range[1], so range needs at least two elements. For a side center,
	 * range becomes unconsumedLowerBound twice if that center is still enabled and -1 twice if
	 * not, and every other flag is cleared. For IN_VIEW, each enabled column location maps to
	 * unconsumedLowerBound plus its distance. It stays enabled only inside lowerBound to
	 * upperBound inclusive, and each kept position widens range.
	 */
	public void unconsumeAroundVerticalSlice(int[] range, int unconsumedLowerBound, int lowerBound, int upperBound)
	{
		switch (_centerLocation)
		{
			case NEAR_LEFT:
			case FAR_LEFT:
			case NEAR_RIGHT:
			case FAR_RIGHT:
				final int locationOrdinal = _centerLocation.ordinal();
				for (int i = 0; i < _locations.length; i++)
				{
					// if ordinal of center location
					if (i == locationOrdinal)
					{
						if (_locations[i])
						{
							range[0] = unconsumedLowerBound;
							range[1] = unconsumedLowerBound;
						}
						else
						{
							range[0] = -1;
							range[1] = -1;
						}
					}
					else
					{
						// disable
						_locations[i] = false;
					}
				}
				break;

			case IN_VIEW:
				// just in case
				range[0] = unconsumedLowerBound;
				range[1] = unconsumedLowerBound;
				for (int i = 0; i < _locations.length; i++)
				{
					if (_locations[i])
					{
						final WindowLocation location = WindowLocation.values()[i];
						switch (location)
						{
							case IN_VIEW:
							case NEAR_UP:
							case NEAR_DOWN:
							case FAR_UP:
							case FAR_DOWN:
								// With unconsumedLowerBound 5 and bounds 4 to 5, NEAR_UP maps to 4
								// and is kept. NEAR_DOWN at 6, FAR_UP at 3 and FAR_DOWN at 7 are
								// cleared, so range ends as 4 to 5.
								int newPosition = unconsumedLowerBound + location.getDistanceFromInView();
								_locations[i] = _locations[i] && newPosition >= lowerBound && newPosition <= upperBound;

								if (_locations[i])
								{
									if (newPosition < range[0])
									{
										range[0] = newPosition;
									}
									else if (newPosition > range[1])
									{
										range[1] = newPosition;
									}
								}
								break;

							default:
								_locations[location.ordinal()] = false;
								break;
						}
					}
				}
				break;

			default:
				throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
		}
	}

	/**
	 * Maps each enabled row location relative to the center, so unconsumedLowerBound is the
	 * center's own index. Up and down locations are cleared, and an up or down center throws.
	 */
	public void unconsumeAroundHorizontalSlice(int[] range, int unconsumedLowerBound, int lowerBound, int upperBound)
	{
		switch (_centerLocation)
		{
			case NEAR_LEFT:
			case FAR_LEFT:
			case NEAR_RIGHT:
			case FAR_RIGHT:
			case IN_VIEW:
			{
				// just in case
				range[0] = unconsumedLowerBound;
				range[1] = unconsumedLowerBound;

				for (int i = 0; i < _locations.length; i++)
				{
					if (_locations[i])
					{
						final WindowLocation location = WindowLocation.values()[i];
						switch (location)
						{
							case IN_VIEW:
							case NEAR_LEFT:
							case FAR_LEFT:
							case NEAR_RIGHT:
							case FAR_RIGHT:
								// With center NEAR_RIGHT and unconsumedLowerBound 10, IN_VIEW maps
								// to 9, FAR_RIGHT to 11, NEAR_LEFT to 8 and FAR_LEFT to 7. Bounds
								// of 9 to 11 clear both left locations and leave range at 9 to 11.
								int newPosition = unconsumedLowerBound + location.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
								_locations[i] = _locations[i] && newPosition >= lowerBound && newPosition <= upperBound;

								if (_locations[i])
								{
									if (newPosition < range[0])
									{
										range[0] = newPosition;
									}
									else if (newPosition > range[1])
									{
										range[1] = newPosition;
									}
								}
								break;

							default:
								_locations[i] = false;
								break;
						}
					}
				}
			}
			break;

			default:
				throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
		}

	}

	/**
	 * Clears each location that is enabled in the other window and leaves the center unchanged.
	 */
	public void disableFrom(WindowSize windowSize)
	{
		for (WindowLocation windowLocation : WindowLocation.values())
		{
			if (windowSize.get(windowLocation))
			{
				_locations[windowLocation.ordinal()] = false;
			}
		}
	}

	public boolean get(WindowLocation windowLocation)
	{
		return _locations[windowLocation.ordinal()];
	}
}
