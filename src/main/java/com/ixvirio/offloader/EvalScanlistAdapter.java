/*
 * Binds the entries of an EvalScanlistModel to rows of the eval_scanlist_view_element layout,
 * reading each entry through the model on every call. getView fills the title, status line and
 * detail text, then colours the detail label and the icon background with the same precedence. A
 * connected entry is green; otherwise a blacklisted entry is light grey, one in the CVN uses the
 * wifi colour, and any other is orange. Connection state comes from EvalScanlistData.isConnected,
 * which queries the system WifiManager at bind time.
 */
package com.ixvirio.offloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.hotspot.Hotspot;

public class EvalScanlistAdapter extends BaseAdapter {
	private static final transient String TAG = "EvalScanlistAdapter";
	
	/**
	 * All counts and lookups delegate to this model, so the adapter keeps no list of its own.
	 */
	final EvalScanlistModel mModel;
	
	@SuppressWarnings("unused")
	private static final transient int LEVEL = 3;
	
    private transient Context mContext;
    /**
     * Per instance, so each adapter keeps the inflater of its own context.
     */
    private transient LayoutInflater inflater = null;

    public EvalScanlistAdapter(Context ctx, EvalScanlistModel mdl) {
		mModel = mdl;
		mContext = ctx;
		// The inflater is taken from the context passed here.
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
    
    @Override
    public int getCount() {
        return mModel.size();
    }

    @Override
    public Object getItem(int position) {
        return mModel.get(position);
    }

    public EvalScanlistData get(int position) {
        return mModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int size() {
    	return mModel.size();
    }

    /**
     * setBackgroundResource must run first so that getBackground returns the icon_background
     * drawable. The cast assumes that resource is a GradientDrawable and throws otherwise.
     */
    @SuppressWarnings("deprecation")
	private void addBackgroundToImage(View v, int position) {

    	v.setBackgroundResource(R.drawable.icon_background);
	    GradientDrawable drawable = (GradientDrawable) v.getBackground();
	    if(mModel.get(position).isConnected()) {
			drawable.setColor((v.getResources().getColor(R.color.eval_green)));
	    } else {
	    	if(mModel.get(position).blacklisted) {
				drawable.setColor((v.getResources().getColor(R.color.eval_light_grey)));
	    	} else if(mModel.get(position).isInCVN) {
				drawable.setColor((v.getResources().getColor(R.color.eval_wifi)));
	    	} else {
				drawable.setColor((v.getResources().getColor(R.color.eval_orange)));
	    	}
	    }
	}

	@SuppressWarnings("deprecation")
	private void colouriseLabel(View v, int position, int labelID) {

    	TextView label = (TextView) v.findViewById(labelID);
	    if(mModel.get(position).isConnected()) {
			label.setTextColor(v.getResources().getColor(R.color.eval_green));
	    } else {
	    	if(mModel.get(position).blacklisted) {
	    		label.setTextColor((v.getResources().getColor(R.color.eval_light_grey)));
	    	} else if(mModel.get(position).isInCVN) {
	    		label.setTextColor((v.getResources().getColor(R.color.eval_wifi)));
	    	} else {
	    		label.setTextColor((v.getResources().getColor(R.color.eval_orange)));
	    	}
	    }
	}

	
	/**
	 * Maps bars 0 to 4 onto wifi_0 to wifi_4. Any other value returns 0, which getDrawable rejects
	 * with an exception that the catch in getView logs.
	 */
	protected int getIcon(int bars) {
		int imageID = 0;
		
		switch(bars) {
		case 0:
			imageID = R.drawable.wifi_0;
			break;
		case 1:
			imageID = R.drawable.wifi_1;
			break;
		case 2:
			imageID = R.drawable.wifi_2;
			break;
		case 3:
			imageID = R.drawable.wifi_3;
			break;
		case 4:
			imageID = R.drawable.wifi_4;
			break;
		}
		return imageID;
	}
	

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Recycled rows keep their views, and every field is overwritten below.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.eval_scanlist_view_element, null);
        }
        try {
            final TextView title = (TextView) vi.findViewById(R.id.eval_scanlist_view_title);
            final TextView status = (TextView) vi.findViewById(R.id.eval_scanlist_view_status);
            final TextView detail = (TextView) vi.findViewById(R.id.eval_scanlist_view_detail);
            final ImageView thumbImage = (ImageView) vi.findViewById(R.id.eval_scanlist_view_image);
            vi.setContentDescription(get(position).title);
            vi.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.getContentDescription().toString();
				}
				
        	});
            try {
                // If the position is past the end of the model, placeholder diagnostic text and
                // the zero-bar icon are shown instead of entry data.
                if(size() > position) {
                	// If there are multiple AP's for this SSID, display the number of AP's
                	String bs = "";
                	// bssids holds the other access points that share this SSID, so the shown
                	// count adds one. For example, two extra entries give the suffix (3 APs), and
                	// none gives no suffix.
                	int bc = get(position).bssids.size();
                	if(bc>0) {
                		// Add 1 for this AP
                		bc = bc+1;
                		bs = " ("+bc+" APs)";
                	}
                	title.setText(get(position).title+bs);
                	status.setText(get(position).line);
                	detail.setText(get(position).detail);

                	colouriseLabel(vi, position, R.id.eval_scanlist_view_detail);

                	Drawable img = mContext.getResources().getDrawable(getIcon(get(position).bars));

					addBackgroundToImage(thumbImage, position);		// Before setting image in thumbImage

					thumbImage.setImageDrawable(img);
                } else {
                	title.setText("Data size:"+size());
                	status.setText("position "+position);
                	detail.setText("-");
                	thumbImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wifi_0));
                }
            } catch (Exception e) {
    			// Failures are logged with their stack trace, and the row is still returned,
    			// possibly only partly filled.
    			Hotspot.hotspotLogStackTrace(TAG, e);
            }
        } catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return vi;
    }

}
