/*
 * Displays the status entries held by the EvalHistoryModel singleton as list rows. getView fills
 * each row's text, colours and icon, then attaches a one-shot global layout listener from
 * createStatusLayoutListener. Once the row has been measured, that listener caps the left-hand
 * text columns at 70% of the row width and widens the right-hand columns to at least 30%, then
 * unregisters itself. The inflater, getIcon, showIcon and addBackgroundToImage used here are
 * inherited from EvalListViewAdapter.
 */
package com.ixvirio.offloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.hotspot.Hotspot;

/* ------------------------------------------------ */
/**
 * Adapter showing the EvalHistoryModel status entries
 */
/* ------------------------------------------------ */
public class EvalHistoryStatusAdapter extends EvalListViewAdapter {
	private static final String TAG = "EvalHistoryStatusAdapter";

	public EvalHistoryStatusAdapter(Context ctx) {
		super(ctx);
	}

	/**
	 * Each call returns a new listener bound to row vi. It reads measured widths, so it only gives
	 * useful results after vi has been laid out.
	 */
	ViewTreeObserver.OnGlobalLayoutListener createStatusLayoutListener(final View vi) {
		final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
 			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				try {
					// For example, in a row 1000 px wide, line1, line2, title or centre measured
					// over 700 px is set to exactly 700 px. Right, detail or detail2 measured
					// under 300 px is widened to 300 px. The int cast truncates any fraction.
					int historyViewWidth = vi.getMeasuredWidth();
					
					View cv = vi.findViewById(R.id.eval_list_view_line1);
					int width = cv.getMeasuredWidth();
					if(width > (historyViewWidth * 0.7)) {
						ViewGroup.LayoutParams params = cv.getLayoutParams();
						params.width = (int)(historyViewWidth * 0.7);
						cv.setLayoutParams(params);
						cv.requestLayout();
					}
					cv = vi.findViewById(R.id.eval_list_view_line2);
					if(cv.getMeasuredWidth() > (historyViewWidth * 0.7)) {
						ViewGroup.LayoutParams params = cv.getLayoutParams();
						params.width = (int)(historyViewWidth * 0.7);
						cv.setLayoutParams(params);
						cv.requestLayout();
					}
					cv = vi.findViewById(R.id.eval_list_view_title);
					if(cv.getMeasuredWidth() > (historyViewWidth * 0.7)) {
						ViewGroup.LayoutParams params = cv.getLayoutParams();
						params.width = (int)(historyViewWidth * 0.7);
						cv.setLayoutParams(params);
						cv.requestLayout();
					}
					cv = vi.findViewById(R.id.eval_list_view_centre);
					if(cv.getMeasuredWidth() > (historyViewWidth * 0.7)) {
						ViewGroup.LayoutParams params = cv.getLayoutParams();
						params.width = (int)(historyViewWidth * 0.7);
						cv.setLayoutParams(params);
						cv.requestLayout();
					}
					cv = vi.findViewById(R.id.eval_list_view_right);
					if(cv.getMeasuredWidth() < (historyViewWidth * 0.3)) {
						ViewGroup.LayoutParams params = cv.getLayoutParams();
						params.width = (int)(historyViewWidth * 0.3);
						cv.setLayoutParams(params);
						cv.requestLayout();
					}
					cv = vi.findViewById(R.id.eval_list_view_detail);
					if(cv.getMeasuredWidth() < (historyViewWidth * 0.3)) {
						ViewGroup.LayoutParams params = cv.getLayoutParams();
						params.width = (int)(historyViewWidth * 0.3);
						cv.setLayoutParams(params);
						cv.requestLayout();
					}
					cv = vi.findViewById(R.id.eval_list_view_detail2);
					if(cv.getMeasuredWidth() < (historyViewWidth * 0.3)) {
						ViewGroup.LayoutParams params = cv.getLayoutParams();
						params.width = (int)(historyViewWidth * 0.3);
						cv.setLayoutParams(params);
						cv.requestLayout();
					}

					// Only adjust the widths once
					vi.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} catch (Exception e) {
					// If anything throws, such as a missing view id giving a null cv, the removal
					// above is skipped and the listener runs again on the next layout pass.
					Hotspot.hotspotLog(TAG, Log.ERROR, "Failed to count child history width");
				}
			}
		};
		return listener;
	}
	
	@Override
	public int getCount() {
		return EvalHistoryModel.getInstance().statusSize();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than a status entry; the data itself is read from
		// EvalHistoryModel by index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "GetView pos="+position);
		View vi = convertView;
		if (convertView == null) {
			// Recycled rows are reused as they are, so each field below is set on both branches to
			// clear values left from the previous entry.
			vi = inflater.inflate(R.layout.eval_list_view_element, null);
		}
		EvalStatusData data = EvalHistoryModel.getInstance().getStatusPosition(position);
		TextView label = (TextView) vi.findViewById(R.id.eval_list_view_label);
		TextView title = (TextView) vi.findViewById(R.id.eval_list_view_title);
		TextView line1 = (TextView) vi.findViewById(R.id.eval_list_view_line1);
		TextView line2 = (TextView) vi.findViewById(R.id.eval_list_view_line2);
		TextView detail = (TextView) vi.findViewById(R.id.eval_list_view_detail);
		TextView detail2 = (TextView) vi.findViewById(R.id.eval_list_view_detail2);
		TextView connection = (TextView) vi.findViewById(R.id.eval_list_view_connection);
		ImageView thumbImage = (ImageView) vi.findViewById(R.id.eval_list_view_image);
		
		label.setPadding(0, 0, 0, 0);		// Because setBackgroundResource messes up padding
		title.setText("");
		Drawable img;

        // The one-argument setTextSize uses sp, so the empty title shrinks to 0 sp and takes no
        // height in these rows.
        title.setTextSize(0);
		if(data.label != null) {
			label.setTextColor(data.labelColour);
			label.setText(data.label);
		} else {
			label.setText("");
		}
		// Absent fields get empty text at 2 sp rather than being hidden, so the row collapses
		// around them. detail and detail2 share detailColour, and line1 and line2 share
		// lineColour.
		if (data.detail != null) {
			detail.setTextColor(data.detailColour);
			detail.setText(data.detail);
			detail.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		} else {
			detail.setText("");
			detail.setTextSize(TypedValue.COMPLEX_UNIT_SP,2);
		}
		if (data.detail2 != null) {
			detail2.setTextColor(data.detailColour);
			detail2.setText(data.detail2);
			detail2.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		} else {
			detail2.setText("");
			detail2.setTextSize(TypedValue.COMPLEX_UNIT_SP,2);
		}
		if (data.line2 != null) {
			line2.setText(data.line2);
			line2.setTextColor(data.lineColour);
			line2.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		} else {
			line2.setText("");
			line2.setTextSize(TypedValue.COMPLEX_UNIT_SP,2);
		}
		if (data.line1 != null) {
			line1.setText(data.line1);
			line1.setTextColor(data.lineColour);
			line1.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		} else {
			line1.setText("");
			line1.setTextSize(TypedValue.COMPLEX_UNIT_SP,2);
		}
		if (data.connection != null) {
			connection.setText(data.connection);
			connection.setTextColor(data.connectionColour);
			connection.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		} else {
			// When absent, the connection field keeps one space at 4 sp, leaving a small gap.
			connection.setText(" ");
			connection.setTextSize(TypedValue.COMPLEX_UNIT_SP,4);
		}
		
		// The icon id comes from the inherited getIcon, using both the entry's imageType and its
		// bars.
		img = mContext.getResources().getDrawable(getIcon(data.imageType, data.bars));
		thumbImage.setImageDrawable(img);

		showIcon(vi, false);
		addBackgroundToImage(thumbImage, data.conType, data.isConnected, data.isInCvn);

		// A new listener is added on every bind, recycled rows included. Each one removes itself
		// after its first successful run, so widths are adjusted once per bind.
		vi.getViewTreeObserver().addOnGlobalLayoutListener(createStatusLayoutListener(vi));
		return vi;
	}

}
