/*
 * Shows a swipeable pager whose pages are fragment class names stored through OffloaderUtils. When
 * the stored list has fewer than one entry, a default list from resources is saved first.
 * showPages builds the layout and adapter, then showIndicator wires the circle indicator and the
 * arrow buttons. The selected page index is kept in private SharedPreferences so it can be
 * restored on resume. onResume rebuilds everything when OffloaderUtils reports changed page
 * settings. Nested transformers animate page swipes; only SureSlidePageTransformer is applied, and
 * only below Lollipop.
 */
package com.ixvirio.offloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.offloader.standardDialogs.eula.DisplayGlobalEULAActivity;
import com.ixvirio.offloader.standardDialogs.eula.HotspotSignupRegistrationCompleteActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerActivity extends FragmentActivity {
	private static final String TAG = "ViewPagerActivity";
	private Context mContext = null;
	private ViewPagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private ImageButton leftButton;
	private ImageButton rightButton;

	private int tempNumFrags = 1;
	
	List<String> mPagesClassList = null;
	
	/**
	 * This is the SharedPreferences key for the index of the selected page.
	 */
	private static final String StartFragmentID = "start-fragment-id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getBaseContext();
		
		showPages();
	}

	/**
	 * The array is sized by the num_view_pages resource, but six slots are filled. That integer
	 * must therefore be at least 6, or an index exception is thrown; if it is larger, the trailing
	 * entries stay null and are saved as they are.
	 */
	private void initDefaultPages() {
		int numViewPages = mContext.getResources().getInteger(R.integer.num_view_pages); 
		String[] pages = new String[numViewPages];
		
		pages[0]=mContext.getResources().getString(R.string.landing_page);
		
		pages[1]=mContext.getResources().getString(R.string.slider_page);
		
		pages[2]=mContext.getResources().getString(R.string.meter_page);

		/**
		 * The remaining pages relate to evaluation users.
		 */
		pages[3]=mContext.getResources().getString(R.string.eval_status_page);
		pages[4]=mContext.getResources().getString(R.string.eval_activity_page);
		pages[5]=mContext.getResources().getString(R.string.eval_bootcamp_page);
		
		OffloaderUtils.savePagesArray(mContext, pages);
	}
	
	private final void showIndicator() {
		try {
		// With one page or none, neither the indicator nor the arrows are set up, so mIndicator,
		// leftButton and rightButton stay null.
		if (mPagerAdapter.getCount() > 1) {
			// A limit of count minus one keeps every page alive; with 6 pages the limit is 5, so
			// swiping never recreates fragments.
			mPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1);
			
			mIndicator = (CirclePageIndicator)findViewById(R.id.view_indicator);
			mIndicator.setViewPager(mPager);
			mIndicator.setFillColor(getResources().getColor(R.color.vpi_circle_fill_color));
			mIndicator.setStrokeColor(getResources().getColor(R.color.vpi_circle_stroke_color));
			mIndicator.setCurrentItem(getStartFragmentId());

			leftButton = (ImageButton) findViewById(R.id.vpi_left_arrow);
			rightButton = (ImageButton) findViewById(R.id.vpi_right_arrow);
			
			setArrowVisibility(getStartFragmentId());
						
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both arrows clamp to the range 0 to count minus one, so pressing them at
					// either end does nothing.
					int newPos = mPager.getCurrentItem() - 1;
					if (newPos >= 0) {
						mPager.setCurrentItem(newPos);
					}
				}
			});
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int newPos = mPager.getCurrentItem() + 1;
					if (newPos <= mPagerAdapter.getCount() - 1) {
						mPager.setCurrentItem(newPos);
					}
				}
			});
			
			mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					Hotspot.hotspotLog(TAG, "Page " + position + " selected");
					// Every selection is persisted, so onResume and a later rebuild reopen the
					// same page.
					setStartFragmentId(position);
					
					setArrowVisibility(position);
				}
				
			});
		}
		
		} catch(Exception e) {
			// Any exception is only logged, which can leave the indicator or the arrows partly
			// wired.
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}
	
	/*
	 * Create pages from OffloaderUtils pagesArray String array. Default to initDefaultPages if none are saved.
	 */
	public void showPages() {
		int prefSize = OffloaderUtils.getPagesPrefSize(mContext);
		if (prefSize < 1) {
			initDefaultPages();
		}
		
		// Calling setContentView again replaces the whole view tree, so a rebuild from onResume
		// gets a fresh pager and indicator.
		setContentView(R.layout.view_pager);

		mPager = (ViewPager) findViewById(R.id.view_pager);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mPager.setPageTransformer(false, new SureSlidePageTransformer());
		}

		List<Fragment> fragments = getFragments();
		mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);

		mPager.setAdapter(mPagerAdapter);
		showIndicator();
	}

	/**
	 * The stored index is reset to 0 so that the rebuilt page list opens at its first page.
	 */
	public void clearPages() {
		mPager = null;
		mIndicator = null;
		mPagerAdapter = null;
		setStartFragmentId(0);
	}
	
	public void setPage(int page) {
		// The same guard as in showIndicator applies, because mIndicator exists only when there is
		// more than one page.
		if (mPagerAdapter.getCount() > 1) {
			mIndicator.setCurrentItem(page);
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		/*
		 *  If Settings have changed, rebuild the page list
		 */
		if(OffloaderUtils.getPagesPrefsChanged()) {
			clearPages();
			showPages();
			OffloaderUtils.clearPagesPrefsChanged();
		} else {
			setPage(getStartFragmentId()); // reselect page after any Settings screen choices
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Hotspot.hotspotLog(TAG, "Home button pressed");
			// Dismiss any popups that may be showing
			HotspotSignupRegistrationCompleteActivity.dismissPopup();
			DisplayGlobalEULAActivity.dismissPopup();

		    ApplicationInfo appInfo = getApplicationInfo();
		    // The app counts as a debug build when the FLAG_DEBUGGABLE bit is set in the
		    // application flags.
		    boolean debugMode = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		      
		    if(debugMode )  
                finish(); // debuggable builds only
         }

       return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onBackPressed() {
		/*
		 * Go to launcher.  
		 */
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}
	
	/**
	 * Start Fragment (screen) ID holds the idx of the currently selected Fragment (screen),
	 * kept in private SharedPreferences.
	 */

    private int getStartFragmentId() {
    	SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        int startId = sp.getInt(StartFragmentID, -1);
		// When nothing has been stored yet, the default of -1 maps to the first page.
		if (startId == -1) {
			startId = 0;
		}
        return startId;
    }
    
    private void setStartFragmentId(int startId) {
    	SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
    	SharedPreferences.Editor spe = sp.edit();
    	
    	spe.putInt(StartFragmentID, startId);
    	// commit writes synchronously, so the index is saved before the next read.
    	spe.commit();
    }
 
	/**
	 * Produce the corresponding list of Fragments .
	 */
	private List<Fragment> getFragments() {
		List<Fragment> fList = new ArrayList<Fragment>();
		
		try {
			String[] pages = OffloaderUtils.loadPagesArray(mContext);
			// Each entry is instantiated by class name; the first failure stops the loop, and the
			// fragments built so far are returned.
			for (int i=0; i<pages.length; i++) {
				fList.add(Fragment.instantiate(mContext, pages[i]));
			}
			
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		return fList;
	}
	
	private void setArrowVisibility(int position) {
		// Sets the visibility state of arrow buttons based on selected page 

		if (position == mPagerAdapter.getCount() - 1) {
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.GONE);
		} else if (position == 0) {
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A page leaving to the left (position -1 to 0) is held in place by the opposite translation,
	 * faded and shrunk. At -0.5, alpha is 0.5 and scale is 0.75 + 0.25 × 0.5 = 0.875. Pages
	 * entering from the right slide normally at full size.
	 */
	public static class SinkPageTransformer implements ViewPager.PageTransformer {
		private static float MIN_SCALE = 0.75f;

	  	@SuppressLint("NewApi")
		@Override
	  		public void transformPage(View view, float position) {
	    		int pageWidth = view.getWidth();

	  		  	if(position < -1 ) {
	  		  		view.setAlpha(0);
	  		  	} else if (position <= 0) {
	  		  	    view.setAlpha(1 + position);
	  		  	    view.setTranslationX(pageWidth * -position);
	  		  	    float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
	  		  	    view.setScaleX(scaleFactor);
	  		  	    view.setScaleY(scaleFactor);
	  		  	} else if (position <= 1) {
	  		  	    view.setAlpha(1);
	  		  	    view.setTranslationX(0);
	  		  	    view.setScaleX(1);
	  		  	    view.setScaleY(1);
	  		  	}else {
	    				view.setAlpha(0);
	    			}
	  		}
	  	}
	
	/**
	 * The translation cancels the slide, so the page stays put while its width shrinks to 1 minus
	 * |position|, pinned at its left or right edge. At 0.25, the page keeps 75% of its width
	 * against its right edge.
	 */
	public static class AccordianPageTransformer implements ViewPager.PageTransformer {
	  	@SuppressLint("NewApi")
		@Override
	  		public void transformPage(View view, float position) {
	  			view.setTranslationX(view.getWidth() * -1 * position);

	  		  	if( position < 0) {
	  		 		view.setPivotX(0);
	  		  	} else if(position > 0) {
	  		  		view.setPivotX(view.getWidth());
	  		  	}

	  		    view.setScaleX( 1 - Math.abs(position));
	  		}
	  	}

	/**
	 * Only the pivots change, set to |position|, which is at most one pixel. No translation,
	 * alpha, scale or rotation is set, so pages slide with the pager's normal motion.
	 */
	public static class SureSlidePageTransformer implements ViewPager.PageTransformer {
		 	@SuppressLint("NewApi")
			@Override
		  		public void transformPage(View view, float position) {
		  		  	if(position <= -1.0f) {
		  		  	} else if (position <= 0.0f) {
		  		  		view.setPivotY(Math.abs(position));
		  		  	} else if (position <= 1.0f) {
		  		  	    view.setPivotX(Math.abs(position));
		  		  	} else if (view.getTranslationX() > 1.0f) {
		  		  	}
		  		}
		  	}
	
	/**
	 * The translation cancels the slide, and the rotation is 180 × position degrees around the Y
	 * axis. A page is visible only within half a page of centre; at 0.5 it is turned 90 degrees
	 * and edge-on, where the two pages swap.
	 */
	public static class FlipPageTransformer implements ViewPager.PageTransformer {
	  	@SuppressLint("NewApi")
		@Override
	  		public void transformPage(View view, float position) {
	  			view.setTranslationX(view.getWidth() * -1 * position);

	  		  	if(position >= -0.5f && position <= 0.5f) {
	  		  		view.setAlpha(1f);
	  		  	} else {
	  		  		view.setAlpha(0f);
	  		  	}

	  		    view.setRotationY(180f * position);
	  		}
	  	}
	
}
