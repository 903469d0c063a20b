package com.ixvirio.offloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Base of the eval list adapters, whose rows use the eval_list_view_element layout. The row
 * helpers are those of EvalStatusAdapter, which fills the same row views on the status screen;
 * each adapter keeps its own instance, since showIcon records the icon state that resizeView
 * reads.
 */
public abstract class EvalListViewAdapter extends BaseAdapter {
	protected final Context mContext;
	protected final LayoutInflater inflater;
	private final EvalStatusAdapter mRowHelper = new EvalStatusAdapter(null);

	public EvalListViewAdapter(Context ctx) {
		mContext = ctx;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected void showIcon(View vi, boolean show) {
		mRowHelper.showIcon(vi, show);
	}

	protected void addBackgroundToImage(ImageView v, int conType, Boolean isConnected, Boolean isInCvn) {
		mRowHelper.addBackgroundToImage(v, conType, isConnected, isInCvn);
	}

	protected int getIcon(int imageType, int bars) {
		return mRowHelper.getIcon(imageType, bars);
	}

	void resizeView(View vi) {
		mRowHelper.resizeView(vi);
	}
}
