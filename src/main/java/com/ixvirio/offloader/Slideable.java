package com.ixvirio.offloader;

/**
 * A screen with a slider that its SliderButtons move.
 */
public interface Slideable {
	/**
	 * Moves the slider to the stop of the button at position (0, 1, 2...).
	 */
	void setSliderPosition(int position, boolean animate);
}
