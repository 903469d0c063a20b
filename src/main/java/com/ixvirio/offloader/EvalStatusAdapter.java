/*
 * Fills one status list row from an EvalStatusData, then fixes its column sizes once Android has
 * measured it. updateView takes the row's data from the model and sets each text view's text,
 * colour and size, collapsing views that have no text. It picks the signal icon with getIcon and
 * colours the icon's background with addBackgroundToImage. It then registers a layout listener
 * that calls resizeView after the next layout pass, because real sizes are only known after
 * measuring. The showIcons flag set by showIcon decides whether resizeView reserves room for the
 * icon.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.hotspot.Hotspot;

import java.util.Date;

public class EvalStatusAdapter {
	private final EvalStatusModel mModel;
	/**
	 * Set by showIcon and read by resizeView to decide the icon margin.
	 */
	protected boolean showIcons = true;

	private static final String TAG = "EvalStatusAdapter";

	public EvalStatusAdapter(EvalStatusModel model) {
		mModel = model;
	}

	/**
	 * The listener resizes on the first layout pass and then unregisters, so the resize is not
	 * repeated on every later pass. If resizeView throws, the error is logged and the listener
	 * stays registered, so it tries again on the next pass.
	 */
	ViewTreeObserver.OnGlobalLayoutListener createStatusLayoutListener(final View vi) {
		ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				try {
					resizeView(vi);
					vi.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} catch (Exception e) {
					Hotspot.hotspotLog(TAG, 6,
							"Failed to count child status width");
				}
			}
		};
		return l;
	}

	/**
	 * When shown, the icon becomes a square one twelfth of the row width (480 px gives 40 px) with
	 * a 6 sp caption. When hidden, the icon is sized 0 and its caption is emptied and set to 0 sp.
	 */
	protected void showIcon(View vi, boolean show) {
		TextView imageTitle = (TextView) vi
				.findViewById(R.id.eval_list_view_image_title);

		ImageView thumbImage = (ImageView) vi
				.findViewById(R.id.eval_list_view_image);

		int newWidth = 0;
		if (show) {
			showIcons = true;
			int width = vi.getMeasuredWidth();
			imageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
			newWidth = width / 12;
		} else {
			showIcons = false;
			imageTitle.setText("");
			imageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
		}

		ViewGroup.LayoutParams params = thumbImage.getLayoutParams();
		params.width = newWidth;
		params.height = newWidth;
		thumbImage.setLayoutParams(params);
		thumbImage.requestLayout();
	}

	/**
	 * Type 1 uses the mobile colour when connected. Type 2 uses the wifi colour when connected,
	 * otherwise green or orange depending on isInCvn. Type 3 uses the wifi or orange colour
	 * depending on isInCvn when connected. Every other case is dark grey. Types 1 and 3 get 5 px
	 * padding and type 2 gets 1 px.
	 */
	protected void addBackgroundToImage(View v, int conType, Boolean isConnected, Boolean isInCvn) {
		v.setBackgroundResource(R.drawable.icon_background);
		// The cast needs icon_background to be a shape drawable. isConnected and isInCvn are
		// unboxed wherever they are read, so they must not be null there.
		GradientDrawable bgShape = (GradientDrawable) v.getBackground();

		if (conType == 1) {
			v.setPadding(5, 5, 5, 5);
			if (isConnected) {
				bgShape.setColor(v.getResources().getColor(R.color.eval_mobile));		
			} else {
				bgShape.setColor(v.getResources().getColor(R.color.eval_dark_grey));		
			}
		} else if (conType == 2) {
			v.setPadding(1, 1, 1, 1);
			if (isConnected) {
				bgShape.setColor(v.getResources().getColor(R.color.eval_wifi));		
			} else {
				if (isInCvn) {
					bgShape.setColor(v.getResources().getColor(R.color.eval_green));		
				} else {
					bgShape.setColor(v.getResources().getColor(R.color.eval_orange));		
				}
			}
		} else if (conType == 3) {
			v.setPadding(5, 5, 5, 5);
			if (isConnected) {
				if (isInCvn) {
					bgShape.setColor(v.getResources().getColor(R.color.eval_wifi));		
				} else {
					bgShape.setColor(v.getResources().getColor(R.color.eval_orange));		
				}				
			} else {
				bgShape.setColor(v.getResources().getColor(R.color.eval_dark_grey));		
			}
		} else {
			bgShape.setColor(v.getResources().getColor(R.color.eval_dark_grey));		
		}
	}
	
	/**
	 * Types 1 and 2 both map bars 0 to 4 to the matching wifi drawable. Any other type, or a bar
	 * count outside 0 to 4, returns 0.
	 */
	protected int getIcon(int imageType, int bars) {
		int imageId = 0;
		switch (imageType) {
		case 1:
			switch (bars) {
			case 0:
				imageId = R.drawable.wifi_0;
				break;
			case 1:
				imageId = R.drawable.wifi_1;
				break;
			case 2:
				imageId = R.drawable.wifi_2;
				break;
			case 3:
				imageId = R.drawable.wifi_3;
				break;
			case 4:
				imageId = R.drawable.wifi_4;
				break;
			}
			break;
		case 2:
			switch (bars) {
			case 0:
				imageId = R.drawable.wifi_0;
				break;
			case 1:
				imageId = R.drawable.wifi_1;
				break;
			case 2:
				imageId = R.drawable.wifi_2;
				break;
			case 3:
				imageId = R.drawable.wifi_3;
				break;
			case 4:
				imageId = R.drawable.wifi_4;
				break;
			}
			break;
		default:
			imageId = 0;
			break;
		}
		
		return imageId;
	}
	
	/**
	 * Lays out three columns from the measured sizes. The right column (detail, detail2,
	 * connection) gets at least 35% of the row width. The centre views are capped to the width
	 * that is left. The right container is stretched to match the tallest column.
	 */
	void resizeView(View vi) {
		// These sizes come from the last measure. The widths set below only take effect on the
		// following layout.
		int width = vi.getMeasuredWidth();
		
		// Because updateView always calls showIcon with false, imageMargin is 0 on that path.
		int imageMargin = 0;
		if (showIcons) {
			imageMargin = width/10; //120 -> 12 wide (%10)
		}
		
		// Height of the right column (detail, detail2, connection)
		int detailHeight = 6;
		View vd = vi.findViewById(R.id.eval_list_view_detail);
		int wd = vd.getMeasuredWidth();
		int hd = vd.getMeasuredHeight();
		detailHeight += hd;

		View vd2 = vi.findViewById(R.id.eval_list_view_detail2);
		int wd2 = vd2.getMeasuredWidth();
		int hd2 = vd2.getMeasuredHeight();
		detailHeight += hd2;

		View vc = vi.findViewById(R.id.eval_list_view_connection);
		int wc = vc.getMeasuredWidth();
		int hc = vc.getMeasuredHeight();
		detailHeight += hc;

		// Get the widest of the detail/connection
		int widest = (int)Math.max(0.35*width, Math.max(wd,Math.max(wd2,wc)));
		int rightWidth = widest;
		int left = width - rightWidth - imageMargin;

		// Widen the right column views to the common width
		if (wd < widest) {
			ViewGroup.LayoutParams params = vd.getLayoutParams();
			params.width = widest;
			vd.setLayoutParams(params);
			vd.requestLayout();
		}
		if (wd2 < widest) {
			ViewGroup.LayoutParams params = vd2.getLayoutParams();
			params.width = widest;
			vd2.setLayoutParams(params);
			vd2.requestLayout();
		}
		if (wc < widest) {
			ViewGroup.LayoutParams params = vc.getLayoutParams();
			params.width = widest;
			vc.setLayoutParams(params);
			vc.requestLayout();
		}

		// Height of the centre column (line1, line2, title)
		int titleHeight = 6;
		View v1 = vi.findViewById(R.id.eval_list_view_line1);
		int w1 = v1.getMeasuredWidth();
		int h1 = v1.getMeasuredHeight();
		titleHeight += h1;
		if (w1 > left) {
			ViewGroup.LayoutParams params = v1.getLayoutParams();
			params.width = left;
			v1.setLayoutParams(params);
			v1.requestLayout();
		}

		View v2 = vi.findViewById(R.id.eval_list_view_line2);
		int w2 = v2.getMeasuredWidth();
		int h2 = v2.getMeasuredHeight();
		titleHeight += h2;
		if (w2 > left) {
			ViewGroup.LayoutParams params = v2.getLayoutParams();
			params.width = left;
			v2.setLayoutParams(params);
			v2.requestLayout();
		}
		
		View vt = vi.findViewById(R.id.eval_list_view_title);
		int wt = vt.getMeasuredWidth();
		int ht = vt.getMeasuredHeight();
		titleHeight += ht;
		if (wt > left) {
			ViewGroup.LayoutParams params = vt.getLayoutParams();
			params.width = left;
			vt.setLayoutParams(params);
			vt.requestLayout();
		}
		
		View vc2 = vi.findViewById(R.id.eval_list_view_centre);
		int wc2 = vc2.getMeasuredWidth();
		int hc2 = vc2.getMeasuredHeight();
		// The tallest of the centre view, centre column and right column
		int finalHeight = Math.max(hc2, Math.max(titleHeight, detailHeight));
		if (wc2 > left) {
			ViewGroup.LayoutParams params = vc2.getLayoutParams();
			params.width = left;
			vc2.setLayoutParams(params);
			vc2.requestLayout();

		}

		View vr2 = vi.findViewById(R.id.eval_list_view_right);
		int wr2 = vr2.getMeasuredWidth();
		// The right container is resized when it is narrower than the right column or when the
		// centre is shorter than the tallest column. Its height is finalHeight less the connection
		// view's height, so 80 and 20 give 60.
		if (wr2 < rightWidth || hc2 < finalHeight) {

			ViewGroup.LayoutParams params = vr2.getLayoutParams();
			params.width = rightWidth;
			params.height = finalHeight-hc;
			vr2.setLayoutParams(params);
			vr2.requestLayout();
		}
	}
	
	/**
	 * All views are filled before the layout listener is added, so the resize works from the new
	 * text.
	 */
	public void updateView(Activity act, int position, View vi) {
		EvalStatusData data = mModel.getPosition(position);

		TextView labelStr = (TextView) vi.findViewById(R.id.eval_list_view_label);
		TextView title = (TextView) vi.findViewById(R.id.eval_list_view_title);
		TextView line1 = (TextView) vi.findViewById(R.id.eval_list_view_line1);
		TextView line2 = (TextView) vi.findViewById(R.id.eval_list_view_line2);
		TextView detail = (TextView) vi.findViewById(R.id.eval_list_view_detail);
		TextView detail2 = (TextView) vi.findViewById(R.id.eval_list_view_detail2);
		TextView connection = (TextView) vi.findViewById(R.id.eval_list_view_connection);
		ImageView thumbImage = (ImageView) vi.findViewById(R.id.eval_list_view_image);
		TimeoutProgressBar progressBar = ((TimeoutProgressBar) vi
				.findViewById(R.id.eval_list_view_progress_bar));
		
		labelStr.setPadding(0, 0, 0, 0); //no padding on left if no labels
		int pos = position;
		// Row 0 is the header, with the Last Activity label, a visible title and a progress bar.
		// Other rows collapse the title to size 0.
		if (pos == 0) {
			Hotspot.hotspotLog(TAG, 4, "position 0");
			labelStr.setText("Last Activity");
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			title.setText(data.title);
			title.setTextColor(data.titleColour);
			// last updated progress bar...
			progressBar.setVisibility(View.VISIBLE);
			final long now = (new Date()).getTime();
			// The bar is given the milliseconds left until data.timeNextUpdate, e.g. 45000 when
			// that time is 45 s away. The value is negative once that time has passed.
			progressBar.reset(60000,
					(int) (data.timeNextUpdate - now), 250);
			showIcon(vi, false);
		} else {
			showIcon(vi, false);
			labelStr.setText("");
			title.setText("");
			title.setTextSize(0);
		}

		// The label is only replaced when one is set, so otherwise row 0 keeps Last Activity and
		// other rows stay blank.
		if (data.label != null) {
			labelStr.setTextColor(data.labelColour);
			labelStr.setText(data.label);
		}

		if (data.detail != null) {
			detail.setTextColor(data.detailColour);
			detail.setText(data.detail);
			detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			detail.setText("");
			detail.setTextSize(0);
		}

		if (data.detail2 != null) {
			detail2.setTextColor(data.detailColour);
			detail2.setText(data.detail2);
			detail2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			detail2.setText("");
			detail2.setTextSize(0);
		}

		if (data.line2 != null) {
			line2.setText(data.line2);
			line2.setTextColor(data.lineColour);
			line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			// Empty line and connection views shrink to 2 sp rather than 0, unlike the detail
			// views.
			line2.setText("");
			line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 2);
		}

		if (data.line1 != null) {
			line1.setText(data.line1);
			line1.setTextColor(data.lineColour);
			line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			line1.setText("");
			line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 2);
		}

		if (data.connection != null) {
			connection.setText(data.connection);
			connection.setTextColor(data.connectionColour);
			connection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			connection.setText("");
			connection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 2);
		}

		Drawable img = act.getApplicationContext().getResources().getDrawable(getIcon(data.imageType, data.bars));
		thumbImage.setImageDrawable(img);
		addBackgroundToImage(thumbImage, data.conType,  data.isConnected, data.isInCvn);

		// A new listener is added on every call, and each one removes itself after its first
		// successful resize.
		ViewTreeObserver.OnGlobalLayoutListener layoutListener = createStatusLayoutListener(vi);
		vi.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
}
