/*
 * Shows a fixed screen of text and logo with a single Settings menu entry. The layout depends on
 * the platform level. Once the text is first laid out, a one-shot layout listener shrinks its size
 * according to how much of its grandparent view it fills. On platforms below API 11, a boolean
 * resource decides whether the app logo goes into the title bar.
 */
package com.ixvirio.offloader.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.offloader.R;

public class StaticScreenFragment extends Fragment {

    public static final String TAG = "StaticScreenFragment";
    
    private static final int MENU_ID_SETTINGS = Menu.FIRST;
  
    
    public static StaticScreenFragment newInstance() {
        
        // Instantiate a new fragment.
        final StaticScreenFragment fragment = new StaticScreenFragment();
        return fragment;
}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Use a simple XML layout as the view of this fragment.
    	final View v;
    	// Platforms above Gingerbread (API 9) get the current layout; older ones get the old
    	// layout.
    	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
    		v = inflater.inflate(R.layout.offloader_static_screen, container, false);
    	}
    	else {
    	    v = inflater.inflate(R.layout.old_offloader_static_screen, container, false);
    	}
        return v;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
  
    
	
	
/**
 * Below API 16 only the older, differently named method exists; the lint suppression covers the
 * newer call in the other branch.
 */
@SuppressLint("NewApi")
public static void removeOnGlobalLayoutListener(final View v, final OnGlobalLayoutListener listener) {
    if (android.os.Build.VERSION.SDK_INT < 16) {
        v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    } else {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
    
  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
   super.onActivityCreated(savedInstanceState);
   
	   	
	    /** 
	     * Now force the logo into the Title bar on platforms below API 11.
	     */  
    if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms)) {
    		// The left-icon feature is requested first, so the drawable set just below has a place
    		// in the title bar.
    		if (android.os.Build.VERSION.SDK_INT < 11) {
    			getActivity().getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    		}
    	}
	   	
	if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms)) {
	   	if (android.os.Build.VERSION.SDK_INT < 11) {
	   		getActivity().getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.easywifi);
	    }
	}
	final TextView tv = (TextView) getView().findViewById(R.id.offloader_static_screen_text);
	// View heights are only known after layout, so the text is measured in a global layout
	// callback.
	tv.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			
			final TextView tv = (TextView) getView().findViewById(R.id.offloader_static_screen_text);
			final ImageView iv = (ImageView) getView().findViewById(R.id.offloader_image_view);
			final View pv = (View) tv.getParent();
			final View ppv = (View) pv.getParent();
			// Start at 16 sp and reduce the text size step by step depending on how much of the screen it fills.
			
			float size = 16;
			// Both heights are in pixels, so the ratio is the share of the grandparent's height
			// that the text takes up.
			float ratio = (float) tv.getHeight() / (float) ppv.getHeight();
			
			// The tests run in turn and each later match overrides the size. A ratio of 0.8 sets
			// 14 and then 12, ending at 12. A ratio of 0.96 ends at 10 and also turns the text
			// black. A ratio of 0.4 keeps 16.
			if (ratio >.50) {
				size = 14;
			    Hotspot.hotspotLog(TAG, "Reducing to " + size + "sp ratio is " + ratio + ", bottom is " + tv.getBottom());
			}
			if (ratio > .70) {
			    Hotspot.hotspotLog(TAG, "Reducing to " + size + "sp ratio is " + ratio + ", bottom is " + tv.getBottom());
				size = 12;
			}
			if (ratio > .90) {				
			    Hotspot.hotspotLog(TAG, "Reducing to " + size + "sp ratio is " + ratio + ", bottom is " + tv.getBottom());
				size = 10;
			}
			if (ratio > .95) {
				tv.setTextColor(Color.BLACK);
			}
			// setTextSize(float) takes scaled pixels (sp).
			tv.setTextSize(size);
			
			
			// Removing the listener makes the resize happen once; left attached, the relayout
			// caused by setTextSize would call it again and resize from the new height.
			removeOnGlobalLayoutListener(tv, this);
			
			Hotspot.hotspotLog(TAG, "Screen text now resized");
		}
	});
  }

  /**
   * Rebuilds the menu with Settings as its only item.
   */
  protected void setupOptionsMenu(final Menu menu) {
		menu.clear();
		//setup menu items if required.
		menu.add(Menu.NONE, MENU_ID_SETTINGS, 0, R.string.menu_settings).setIcon(
                R.drawable.settings);
	}
	
	/**
	 * Creates the menu items
	 */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
       
        getActivity().setTitle(getResources().getString(R.string.app_name));
       
        
        if (menu != null) {
            menu.removeItem(Menu.FIRST);
        }
        
        setupOptionsMenu(menu);

    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		final int id = item.getItemId();
		
		// Starts the activity whose class name comes from a string resource, within this app's own
		// package.
		if (id == MENU_ID_SETTINGS) {
				final Intent myIntent = new Intent();
	            myIntent.setClassName(getActivity().getPackageName(), getString(R.string.settings_activity_class));
	            startActivity(myIntent);
	            return true;
		}
		// Returns false for items this fragment did not handle.
		return false;
	}
	
    
}
