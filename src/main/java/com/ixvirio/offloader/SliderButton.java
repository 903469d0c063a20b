package com.ixvirio.offloader;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * One mode button above the slider: its icon over its label. Tapping it moves the slider of its
 * Slideable to this button's stop; select and unselect swap between the active and the plain
 * icon.
 */
public class SliderButton extends TextView {
	/** Position of this button, and of its slider stop, from the left (0, 1, 2). */
	public final int index;
	/** Connectivity mode of this button: "prefer-wifi", "balanced" or "prefer-cellular". */
	public final String operationalMode;
	/** Text shown under the slider while this button is selected. */
	public final String shortDescription;
	/** Text shown when the short description is tapped. */
	public final String longDescription;

	private final Drawable mIcon;
	private final Drawable mIconActive;

	/**
	 * @param id the view id
	 * @param width the button width in pixels
	 * @param animate whether a tap animates the slider to this button's stop
	 */
	public SliderButton(Activity activity, final Slideable slideable, final int index, int id, int width,
			String text, String shortDescription, String longDescription, String operationalMode,
			Drawable icon, Drawable iconActive, final boolean animate) {
		super(activity);
		this.index = index;
		this.operationalMode = operationalMode;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
		mIcon = icon;
		mIconActive = iconActive;

		setId(id);
		setWidth(width);
		setGravity(Gravity.CENTER);
		setText(text);
		unselect();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideable.setSliderPosition(index, animate);
			}
		});
	}

	public void select() {
		setSelected(true);
		setCompoundDrawablesWithIntrinsicBounds(null, mIconActive, null, null);
	}

	public void unselect() {
		setSelected(false);
		setCompoundDrawablesWithIntrinsicBounds(null, mIcon, null, null);
	}
}
