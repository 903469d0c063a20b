/*
 * Feeds the evaluation history list view from the EvalHistoryModel singleton and loads older
 * history when the user scrolls to the bottom. getCount, getItem, getItemId and getView all read
 * the model's position index, so position 0 is the newest event. onScroll detects that the last
 * row is visible, asks the model for ten more older events on the UI thread, then calls
 * notifyDataSetChanged so the list reads the larger count. Each bound row gets a one-shot global
 * layout listener that calls resizeView once the row has been measured.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.offloader.fragments.EvalActivityFragment;

/**
 * Paging only happens if this object is registered as the list's OnScrollListener as well as its
 * adapter, because onScroll is the only place that asks the model for more rows.
 */
public class EvalHistoryAdapter extends EvalListViewAdapter implements AbsListView.OnScrollListener {
    private static final String TAG = "EvalHistoryAdapter";
    /**
     * End position (first visible plus visible count) at which a page load was last started; it
     * starts at 0. It stops repeated onScroll calls at the same bottom position from fetching
     * twice, and because it starts at 0 an empty list (0 + 0 == 0) never triggers a load here.
     */
    private int mPreLast;

    public EvalHistoryAdapter(Context context) {
        super(context);
    }

    /**
     * Builds a one-shot layout listener that resizes the given row once it has been laid out.
     */
    ViewTreeObserver.OnGlobalLayoutListener createHistoryLayoutListener(final View layout) {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

        try {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                public void onGlobalLayout() {
                    try {
                        resizeView(layout);
                        // Removal happens only after resizeView returns; if resizeView throws,
                        // this line is skipped, so the listener stays registered and runs again on
                        // the next layout pass.
                        layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } catch (Exception e) {
                        Hotspot.hotspotLog(TAG, Log.ERROR, "Failed to count child history width");
                    }
                }
            };
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return layoutListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        try {
            Hotspot.hotspotLog(TAG, Log.VERBOSE, "ONScroll called first vis=" + firstVisibleItem + " :: visCount=" + visibleItemCount + " :: totCount=" + totalItemCount);
        
            Activity m = EvalActivityFragment.mActivity;
            if (m != null) {
                // The check and the model call run on the UI thread, the same thread that calls
                // getView, so mPreLast and the model's collections change there; without an
                // activity the scroll event is dropped.
                m.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            // load more history once the end of the list has been reached
                            if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (mPreLast != (firstVisibleItem + visibleItemCount))) {
                                // Example: first 5, visible 5, total 10 starts one load and
                                // records 10; later events with the same numbers are skipped, and
                                // once the load adds rows the total grows, so the next load needs
                                // the bottom of the longer list.
                                mPreLast = firstVisibleItem + visibleItemCount;
            
                                EvalHistoryModel.getInstance().getNext10();
                                // Makes the list call getCount again, which now returns the
                                // model's larger index size.
                                notifyDataSetChanged();
                            }            
                            
                        } catch (Exception e) {
                            Hotspot.hotspotLogStackTrace(TAG, e);
                        }
                    }
                });
            } else {
                Hotspot.hotspotLog(TAG, Log.INFO, "Activity NULL");
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        
    }

    @Override
    public int getCount() {
        int count = 0;

        try {
            // Falls back to 0 rows if the model throws.
            count = EvalHistoryModel.getInstance().getCount();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Stays as the boxed -1 only when the lookup throws; getPosition itself returns null for
        // positions past the end of the index.
        Object row = -1;

        try {
            row = EvalHistoryModel.getInstance().getPosition(position);
        } catch (Exception e) {
        }
        return row;
    }

    @Override
    public long getItemId(int position) {
        long result = -1;
        try {
            // Uses the event id as the row id; a position past the end gives a null item, whose
            // field access throws and leaves -1.
            result = EvalHistoryModel.getInstance().getPosition(position).recNo;
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        try {
            
            if (itemView == null) {
                // Inflates a new row only when there is no recycled one, without attaching it to
                // parent.
                itemView = inflater.inflate(R.layout.eval_list_view_element, null);
            }
            final View layout = itemView;
            final EvalHistoryData item = EvalHistoryModel.getInstance().getPosition(position);
    
            TextView labelLayout = (TextView) layout.findViewById(R.id.eval_list_view_label);
            TextView titleField = (TextView) layout.findViewById(R.id.eval_list_view_title);
            TextView line1 = (TextView) layout.findViewById(R.id.eval_list_view_line1);
            TextView line2 = (TextView) layout.findViewById(R.id.eval_list_view_line2);
            TextView detail = (TextView) layout.findViewById(R.id.eval_list_view_detail);
            TextView detail2 = (TextView) layout.findViewById(R.id.eval_list_view_detail2);
            TextView connection = (TextView) layout.findViewById(R.id.eval_list_view_connection);
            ImageView thumb_image = (ImageView) layout.findViewById(R.id.eval_list_view_image);
    
            // The label view is collapsed on every bind by zero text size and padding, so history
            // rows never show a label.
            labelLayout.setTextSize(0);
            labelLayout.setPadding(0, 0, 0, 0);
            showIcon(layout, false);
            labelLayout.setText("");
    
            if (item.title != null) {
                titleField.setText(item.title);
                titleField.setTextColor(item.titleColour);
                titleField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                titleField.setTextSize(0);
                titleField.setText("");
            }
            if (item.detail != null) {
                detail.setText(item.detail);
                detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                detail.setTextSize(0);
                detail.setText("");
            }
            if (item.detail2 != null) {
                detail2.setText(item.detail2);
                detail2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                detail2.setTextSize(0);
                detail2.setText("");
            }
            if (item.line2 != null) {
                line2.setText(item.line2);
                // line1 and line2 share lineColour; title and connection have their own colours,
                // and no colour is set on the detail views.
                line2.setTextColor(item.lineColour);
                line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                line2.setTextSize(0);
                line2.setText("");
            }
            if (item.line1 != null) {
                line1.setText(item.line1);
                line1.setTextColor(item.lineColour);
                line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                line1.setText("");
                line1.setTextSize(0);
            }
    
            if (item.connection != null) {
                connection.setText(item.connection);
                connection.setTextColor(item.connectionColour);
                connection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                connection.setText("");
                connection.setTextSize(0);
            }
    
            // Every row built by the model uses the same drawable id.
            Drawable image = mContext.getResources().getDrawable(item.imageId);
            thumb_image.setImageDrawable(image);
    
            // A new listener is added on every bind, including rebinding a recycled view; each one
            // removes itself after its first successful run.
            layout.getViewTreeObserver().addOnGlobalLayoutListener(createHistoryLayoutListener(layout));
        } catch (Exception e) {
            // On any failure the view is still returned, possibly showing fields from its previous
            // bind.
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return itemView;
    }

}
