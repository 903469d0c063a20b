/*
 * Shows a seek bar with two or three snap stops, each matched to a SliderButton, that lets the
 * user choose between preferring Wi-Fi, a balanced mode and preferring cellular. Once an
 * EasyWiFiManager reports its service connected, or on resume when a manager already exists,
 * constructUI reads the current preference from the running HotspotService and picks the two-stop
 * or three-stop layout. createSlider then builds the buttons and the table that maps stops to
 * progress values. Releasing the slider snaps it to the nearest stop, and landing exactly on a new
 * stop sends that preference to HotspotConnectivityActions and CuratorService and reports it to
 * analytics.
 */
package com.ixvirio.offloader.fragments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixvirio.hotspot.AnalyticsReporter;
import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotAnalytics;
import com.ixvirio.hotspot.HotspotPolicy;
import com.ixvirio.hotspot.HotspotRadioControl;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.IntelligentNetworkManager;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.offloader.ConnectivityPreference;
import com.ixvirio.offloader.OffloaderUtils;
import com.ixvirio.offloader.R;
import com.ixvirio.offloader.Slideable;
import com.ixvirio.offloader.SliderButton;
import com.ixvirio.offloader.curatorService.CuratorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SliderScreenFragment extends OffloaderBaseFragment implements ViewSwitcher.ViewFactory, Slideable {
  private static final String TAG = "SliderScreenFragment";
  /**
   * Milliseconds for the slider snap animation; the text fades use 200 less, so 300 ms.
   */
  final private int ANIMATION_DURATION = 500;
  /**
   * Set true by constructUI the first time the current network is detected as LTE; static, so it
   * is shared by every instance in the process.
   */
  private static boolean switchedToLte = false;
  /**
   * Index of the highlighted button. It is static, so it outlives a fragment instance and can
   * exceed the current button count after the layout changes; toggleSelectedTo range-checks it for
   * that reason.
   */
  private static int msLastSelectedButton = 0;
  /**
   * Progress value of each stop, indexed by position; progress2position and position2progress
   * convert through this list.
   */
  private ArrayList<Integer> mSliderProgress;
  /**
   * Midpoints between neighbouring stops, one fewer than the stops; onStopTrackingTouch uses them
   * as snapping thresholds.
   */
  private ArrayList<Integer> mIntermediatePosition;
  /**
   * Becomes true after the first createSlider and is reset only in onDestroy; it keeps the
   * description switcher's factory from being set twice.
   */
  private boolean mInitialized;
  private SeekBar mSlider;
  private CheckBox mABCEnableCB = null;
  /**
   * True builds three stops (Wi-Fi, balanced, cellular); false builds two.
   */
  private boolean mUseLTELayout;
  private Activity mActivity;
  /**
   * Maps each button's operational mode name to its index; rebuilt by every createSlider.
   */
  private ConcurrentHashMap<String, Integer> mOperationalModeLookup = new ConcurrentHashMap<String, Integer>();

  public static final int SLIDER_UI_OVERRIDE_NONE = 0;
  public static final int SLIDER_UI_OVERRIDE_2_MODE = 1;
  public static final int SLIDER_UI_OVERRIDE_4_MODE = 2;
  private static final String LTE_STATE="sliderscreen-lte-state";

  private static final int MENU_ID_SETTINGS = Menu.FIRST;

  private ArrayList<SliderButton> mButton = new ArrayList<SliderButton>();
  private TextSwitcher mDescriptionTextSwitcher;
  private boolean mAnimate = true;
  private EasyWiFiManager mEasyWiFi = null;
  private int mHotspotStatus = 0;
  /**
   * Last stop the seek bar listener acted on; it starts at -1, so the first exact stop reached
   * always counts as a change.
   */
  private int mLastSliderMode = -1;
  private Object wifiOverrideLock = new Object();

  private AnalyticsReporter mAnalyticsReporter = null;

  /**
   * When non-null at the end of constructUI, it is passed to processWifiStateChange.
   */
  private String wifiStateChangeTo = null;

  public SliderScreenFragment() {
  }

  /**
   * Returns a new instance of this fragment.
   */
  public static SliderScreenFragment newInstance() {
    SliderScreenFragment fragment = new SliderScreenFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Cached for the callbacks and createSlider, which need the activity after this method
    // returns.
    mActivity = getActivity();
    // The left title icon applies only before Honeycomb; the feature is requested first and its
    // drawable set second.
    if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms)
        && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      getActivity().getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }
    if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms)
        && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      getActivity().getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.easywifi);
    }

    // The manager connects asynchronously, so the UI is built only in serviceConnected.
    // serviceDisconnected clears the field so that onResume creates a new manager.
    mEasyWiFi = new EasyWiFiManager(mActivity, new EasyWiFiManagerCallbacks() {
      @Override
      public void serviceConnected() {
        try {
          // A failed build is logged rather than rethrown, so the callback returns normally and
          // the screen is left only partly set up.
          onCreateContinued();
        } catch (Exception e) {
          Hotspot.hotspotLog(TAG, "onActivityCreated exception " + e);
        }
      }

      @Override
      public void serviceDisconnected() {
        mEasyWiFi = null;
      }
    });
    mAnalyticsReporter = new AnalyticsReporter(mActivity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.offloader_slider_screen, container, false);
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();

    // onPause closes and clears the manager, so every resume after a pause creates a new one and
    // builds the UI when its service connects. On the first resume the manager from
    // onActivityCreated still exists, so the UI is built here directly and can be built again when
    // that service connects.
    if (mEasyWiFi == null) {
      mEasyWiFi = new EasyWiFiManager(mActivity, new EasyWiFiManagerCallbacks() {
        @Override
        public void serviceConnected() {
          Hotspot.hotspotLog(TAG, "On Resume - Service connected");
          constructUI();
        }

        @Override
        public void serviceDisconnected() {
          mEasyWiFi = null;
        }
      });
    } else {
      Hotspot.hotspotLog(TAG, "On Resume - Easy Ready");
      constructUI();
    }
  }

  @Override
  public void onPause() {
    // Closing here is what makes onResume see a null manager and reconnect.
    cleanup();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    cleanup();
    mInitialized = false;
    super.onDestroy();
  }

  @Override
  public View makeView() {
    // Factory for the TextViews the description switcher alternates between; setTextSize with a
    // bare number uses sp.
    TextView t = new TextView(mActivity);
    t.setTextSize(14);

    return t;
  }

  /**
   * Stub to be overridden by subclasses that handle wifi state changes.
   */
  public void processWifiStateChange(String override) {
  }

  private void onCreateContinued() {
    if (mEasyWiFi != null) {
      Hotspot.hotspotLog(TAG, "onCreateContinued");
      constructUI();
    }
  }

  void positionSliderByName(int modeChoice, String modeName) {
    setVisibility(View.VISIBLE);
  }

  Object constructUILock = new Object();

  /**
   * Can be reached from both the resume path and the service callback, so the whole rebuild runs
   * under constructUILock. The pending wifi state change is handled after the lock is released.
   */
  private final void constructUI() {
    synchronized (constructUILock) {
      // The preference values are compared with == against the network manager's current
      // preference. Wi-Fi gives stop 0 and mobile gives stop 2; anything else, or having no
      // service, keeps the default stop 1.
      final double CONNECTIVITY_PREFER_WIFI = ConnectivityPreference.getConnectivityPreference(getActivity(),
          ConnectivityPreference.Cpref.PREFER_WIFI);
      final double CONNECTIVITY_PREFER_MOBILE = ConnectivityPreference.getConnectivityPreference(getActivity(),
          ConnectivityPreference.Cpref.PREFER_MOBILE);

      String imSelectMode = "";
      int modeChoice = 0; // mode choice from the policy

      HotspotService service = HotspotService.getInstance();
      int lastMode = 1;
      if (service == null) {
        Hotspot.hotspotLog(TAG, "Can't find curator service - it's gone awol!");
      } else {
        IntelligentNetworkManager inmgr = HotspotService.getInstance().getIntelligentNetworkManager();
        if (inmgr.connectivityPreference() == CONNECTIVITY_PREFER_WIFI) {
          lastMode = 0;
        } else if (inmgr.connectivityPreference() == CONNECTIVITY_PREFER_MOBILE) {
          lastMode = 2;
        }
      }
      Hotspot.hotspotLog(TAG, "CONSTRUCTING UI last mode = " + lastMode);

      // Views are looked up again on every build, so the fields always refer to the current
      // fragment view.
      mSlider = (SeekBar) getView().findViewById(R.id.slider_seekbar);
      mABCEnableCB = (CheckBox) getView().findViewById(R.id.slider_checkbox);
      mDescriptionTextSwitcher = (TextSwitcher) getView().findViewById(R.id.slider_description);

      // set up on click listener on the description text field (used to
      // display full description)
      mDescriptionTextSwitcher.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A click shows the long description for the stop the slider rests on. Between stops
          // progress2position returns -1, and that value is passed on unchanged.
          int currentProgress = mSlider.getProgress();
          int currentPosition = progress2position(currentProgress);
          Hotspot.hotspotLog(TAG, "On click listener progress=" + currentProgress + " position=" + currentPosition);
          showFullTextDescription(currentPosition, true);
        }
      });

      if (service != null) {
        HotspotPolicy policy = service.getHotspotPolicy();

        modeChoice = policy.getValueInteger("intelligent-network-selection-mode-choice");
        mSlider.setEnabled(true);

        Hotspot.hotspotLog(TAG, "MODE_CHOICE_DYNAMIC_UNTIL_LTE");
        // The three-stop layout is sticky. Once the stored flag is set it is used even when the
        // current network is not LTE; otherwise the live radio is checked and a positive result is
        // saved.
        mUseLTELayout = getEverSeenLTEState();
        if (!mUseLTELayout) {
          mUseLTELayout = HotspotRadioControl.isLTENetwork();
          if (mUseLTELayout) {
            switchedToLte = true;
            setEverSeenLTEState(mUseLTELayout);
          }
        }

      }

      // slider button text / buttons / colors etc
      createSlider(lastMode);

      // make slider + buttons visible and position slider
      setVisibility(View.VISIBLE);
      positionSliderByName(modeChoice, imSelectMode);

      // Without a service the slider and checkbox are disabled. mUseLTELayout is set after
      // createSlider has already run, so the three-stop layout only takes effect on the next
      // build.
      if (service == null) {
        mUseLTELayout = true;
        mSlider.setEnabled(false);
        mABCEnableCB.setChecked(false);
        mABCEnableCB.setEnabled(false);
      } else {
        mABCEnableCB.setEnabled(true);
        // The checkbox mirrors the service's current auto-connect setting on every build.
        mABCEnableCB.setChecked(service.autoConnectEnabled());
      }
    }

    // Process a pending wifi state change, if any
    if (wifiStateChangeTo != null) {
      // Runs outside constructUILock, after the views and listeners exist.
      processWifiStateChange(wifiStateChangeTo);
    }
  }

  private void setVisibility(int visibility) {
    switch (visibility) {
    case View.VISIBLE:
    case View.GONE:
      mSlider.setVisibility(View.VISIBLE);
      ViewGroup v = (ViewGroup) getView().findViewById(R.id.slider_buttons);
      v.setVisibility(View.VISIBLE);
      mDescriptionTextSwitcher.setVisibility(View.VISIBLE);
      break;
    default:
      break;
    }
  }

  private void cleanup() {
    if (mEasyWiFi != null) {
      mEasyWiFi.close();
      mEasyWiFi = null;
    }
  }

  /**
   * Spreads the stops evenly between offset and sliderMax minus offset, and records the midpoint
   * after each stop except the last. For (3, 0, 100): integral is 50, the loop adds stops 0 and 50
   * with midpoints 25 and 75, and end adds 100. For (2, 15, 100): integral is 70, the loop adds 15
   * with midpoint 50, and end adds 85.
   */
  void createSliderProgress(int positions, int offset, int sliderMax) {
    mSliderProgress = new ArrayList<Integer>();
    mIntermediatePosition = new ArrayList<Integer>();
    int end = sliderMax - offset;
    int length = sliderMax - offset * 2;
    int integral = length / (positions - 1);
    int i;
    for (i = offset; i < end; i += integral) {
      mSliderProgress.add(i);
      mIntermediatePosition.add((i + i + integral) / 2);
      Hotspot.hotspotLog(TAG, "created position " + i + "inter " + (i + i + integral) / 2);
    }

    // The loop condition excludes end itself, so the final stop is appended here.
    mSliderProgress.add(end);
  }

  /**
   * Rebuilds the buttons inside slider_buttons, the stop tables and the mode lookup for the
   * current layout. It then highlights the button for lastMode, moves the slider onto its stop and
   * attaches the seek bar and checkbox listeners.
   */
  private void createSlider(int lastMode) {
    String[] mModes = new String[4];
    mModes[0] = "prefer-wifi";
    mModes[1] = "prefer-wifi";
    mModes[2] = "balanced";
    mModes[3] = "prefer-cellular";

    ViewGroup sliderButtonViewGroup = (ViewGroup) getView().findViewById(R.id.slider_buttons);

    // (re)initialise object's (button) properties
    mButton.clear();

    final double CONNECTIVITY_PREFER_WIFI = ConnectivityPreference.getConnectivityPreference(getActivity(),
        ConnectivityPreference.Cpref.PREFER_WIFI);
    final double CONNECTIVITY_PREFER_BALANCED = ConnectivityPreference.getConnectivityPreference(getActivity(),
        ConnectivityPreference.Cpref.BALANCED);
    final double CONNECTIVITY_PREFER_MOBILE = ConnectivityPreference.getConnectivityPreference(getActivity(),
        ConnectivityPreference.Cpref.PREFER_MOBILE);

    // mButton has just been cleared, so index starts at 0 and each button takes the same slot in
    // the view group as in mButton.
    int index = mButton.size();

    // Old buttons are removed first. A failure here is only logged, and building continues.
    try {
      sliderButtonViewGroup.removeViews(0, sliderButtonViewGroup.getChildCount());
      Hotspot.hotspotLog(TAG, "Clearing the view group");
    } catch (Exception e) {
      Hotspot.hotspotLog(TAG, "annus horribilis : something went wrong clearing the slider buttons, its all down hill from here on in");
    }
    Display display = mActivity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    // Display.getSize needs API 13; on older platforms only the width is read, which is the only
    // dimension used below.
    if (android.os.Build.VERSION.SDK_INT >= 13)
      display.getSize(size);
    else {
      size.x = display.getWidth();
    }
    // Each button gets half the screen width in the two-stop layout and a third of it in the
    // three-stop layout.
    int sliderButtonWidth3g = size.x / 2;
    int sliderButtonWidth4g = size.x / 3;
    if (!mUseLTELayout) {
      Hotspot.hotspotLog(TAG, "3G Mode ............");
      SliderButton wifi;
      wifi = new SliderButton(mActivity, this, 0, 31, sliderButtonWidth3g, getResources()
          .getString(R.string.slider_prefer_wifi_text), getResources().getString(
          R.string.slider_description_prefer_wifi), getResources().getString(
          R.string.slider_full_description_prefer_wifi), mModes[0], getResources().getDrawable(
          R.drawable.icon_wifi), getResources().getDrawable(R.drawable.icon_wifi_active), true);
      mButton.add(index, wifi);
      sliderButtonViewGroup.addView(wifi, index++);
      SliderButton hybrid;
      hybrid = new SliderButton(mActivity, this, 1, 32, sliderButtonWidth3g, getResources()
          .getString(R.string.slider_best_performance_text), getResources().getString(
          R.string.slider_description_best_performance), getResources().getString(
          R.string.slider_full_description_best_performance_3G), mModes[1], getResources()
          .getDrawable(R.drawable.icon_abc), getResources().getDrawable(R.drawable.icon_abc_active), true);
      mButton.add(index, hybrid);
      sliderButtonViewGroup.addView(hybrid, index++);
      Hotspot.hotspotLog(TAG, "Button Collection has " + mButton.size() + "Items - expect 2");
      // Gives stops at progress 15 and 85 with a snap threshold at 50. The tables assume a maximum
      // of 100 whatever mSlider.getMax() returns.
      createSliderProgress(2, 15, 100);
    } else {
      Hotspot.hotspotLog(TAG, "4G Mode ............");
      SliderButton wifi;
      wifi = new SliderButton(mActivity, this, 0, 41, sliderButtonWidth4g, getResources()
          .getString(R.string.slider_prefer_wifi_text), getResources().getString(
          R.string.slider_description_prefer_wifi), getResources().getString(
          R.string.slider_full_description_prefer_wifi), mModes[1], getResources().getDrawable(
          R.drawable.icon_wifi), getResources().getDrawable(R.drawable.icon_wifi_active), true);
      mButton.add(index, wifi);
      sliderButtonViewGroup.addView(wifi, index++);
      SliderButton hybrid;
      hybrid = new SliderButton(mActivity, this, 1, 42, sliderButtonWidth4g, getResources()
          .getString(R.string.slider_best_performance_text), getResources().getString(
          R.string.slider_description_best_performance), getResources().getString(
          R.string.slider_full_description_best_performance), mModes[2], getResources()
          .getDrawable(R.drawable.icon_abc), getResources().getDrawable(R.drawable.icon_abc_active), false);
      mButton.add(index, hybrid);
      sliderButtonViewGroup.addView(hybrid, index++);
      SliderButton cellular;
      cellular = new SliderButton(mActivity, this, 2, 43, sliderButtonWidth4g, getResources()
          .getString(R.string.slider_prefer_lte_text), getResources().getString(
          R.string.slider_description_prefer_lte), getResources().getString(
          R.string.slider_full_description_prefer_lte), mModes[3], getResources().getDrawable(
          R.drawable.icon_lte), getResources().getDrawable(R.drawable.icon_lte_active), false);
      mButton.add(index, cellular);
      sliderButtonViewGroup.addView(cellular, index++);
      Hotspot.hotspotLog(TAG, "Button Collection has " + mButton.size() + "Items - expect 3");
      // Gives stops at 0, 50 and 100 with thresholds at 25 and 75.
      createSliderProgress(3, 0, 100);
    }

    // Populate the lookup table of operational mode to button index
    mOperationalModeLookup.clear();
    // When two buttons share a mode name, the later button's index replaces the earlier entry.
    for (SliderButton sb : mButton) {
      mOperationalModeLookup.put(sb.operationalMode, sb.index);
    }

    // make slider, buttons and description visible
    setVisibility(View.VISIBLE);

    // setFactory creates the switcher's child views, so it is called only once per instance.
    if (!mInitialized) {
      // Set the factory used to create TextViews to switch between.
      mDescriptionTextSwitcher.setFactory(this);
    }

    // Set the in/out fade animations
    Animation in = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in);
    Animation out = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out);
    mDescriptionTextSwitcher.setInAnimation(in);
    mDescriptionTextSwitcher.setOutAnimation(out);

    final int NUM_BUTTONS = mButton.size();

    Hotspot.hotspotLog(TAG, "Number of Buttons = " + NUM_BUTTONS);

    final int MAX = mSlider.getMax();

    Hotspot.hotspotLog(TAG, "Slider Max = " + MAX);

    // select the button for the last mode, falling back to the first button
    int sliderPosition = progress2position(mSlider.getProgress());
    SliderButton currentButton;

    try {
      // A lastMode past the last button falls back to the first button, and a negative one selects
      // button 0.
      if (lastMode < mButton.size()) {
        currentButton = mButton.get(lastMode < 0 ? 0 : lastMode);
      } else {
        currentButton = mButton.get(0);
      }

      // The slider moves only when it is not already on lastMode's stop. position2progress returns
      // 99 for a lastMode past the last stop, for example lastMode 2 in the two-stop layout.
      if (sliderPosition != lastMode) {
        int progress = position2progress(lastMode);
        Hotspot.hotspotLog(TAG, "Setting Progress");
        mSlider.setProgress(progress);
      }

    } catch (ArrayIndexOutOfBoundsException exc) {
      currentButton = mButton.get(0);
    }
    Hotspot.hotspotLog(TAG, "last mode was :" + currentButton.index);
    currentButton.select();
    Hotspot.hotspotLog(TAG, "last mode was :" + currentButton.index);
    // Shows the short description and moves the highlight to this button through toggleSelectedTo.
    setDescription(currentButton.index);
    // Captured once, so the listener can pass a context to CuratorService on every change.
    final Context ctx = getActivity().getBaseContext();
    mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only an exact stop maps to a position. Intermediate values during a drag or a snap
        // animation give -1 and are ignored.
        final int position = progress2position(progress);
        Hotspot.hotspotLog("HotspotProgress", 2, "position = " + position + "progress = " + progress);
        if (position != -1) {
          if (position >= mButton.size()) {
            Hotspot.hotspotLog(TAG, 2, "Slider position " + position + " exceeds buttons"
                + mButton.size());
          } else {
            // Only fire gettext call if the switch is checked
            if (mABCEnableCB.isChecked()) {
              setDescription(position);
            }
            // Runs once per change of stop. It sends an analytics event with the old and new
            // positions, then maps the position to a preference (0 Wi-Fi, 1 balanced, anything
            // higher mobile), applies it, and passes it to CuratorService with the policy's
            // wifi-hysteresis dictionaries encoded as flat XML.
            if (mLastSliderMode != position) {
              HotspotAnalytics analytics = HotspotService.getInstance().getHotspotAnalytics();
              Map<String, String> sliderAnalyticsMap = new HashMap<String, String>() {
                {
                  put("old", Integer.toString(mLastSliderMode));
                  put("new", Integer.toString(position));
                }
              };
              analytics.sendEvent("Slider Changed", sliderAnalyticsMap);
              Hotspot.hotspotLog(TAG, "Slider progress " + progress + "from " + mLastSliderMode + " to " + position);
              Double pos = CONNECTIVITY_PREFER_MOBILE;
              if (position == 0) {
                pos = CONNECTIVITY_PREFER_WIFI;
              } else if (position == 1) {
                pos = CONNECTIVITY_PREFER_BALANCED;
              }
              HotspotConnectivityActions.getInstance().doSetPreference(pos);
              mLastSliderMode = position;
              Hotspot.hotspotLog("HotspotProgress", "pos = " + pos);
              HotspotService service = HotspotService.getInstance();
              HotspotPolicy policy = service.getHotspotPolicy();
              HashMap<String, HashMap<String, Object>> hysteresis = policy.getDictOfDicts("wifi-hysteresis");
              CuratorService.startActionSliderUpdate(ctx, pos, policy.encodeFlatXml(hysteresis, "WifiHysteresis"));
            } else {
              Hotspot.hotspotLog(TAG, "setOnSeekBarChangeListener: choice same as last = " + position);
            }
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

        Hotspot.hotspotLog(TAG, "Start tracking slide bar");

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // On release the slider snaps to the stop whose range holds the progress. i is the index
        // of the first midpoint above the progress, or the number of midpoints when none is, which
        // indexes the last stop. With three stops and progress 60, the test 60 < 25 fails and 60 <
        // 75 holds, so i is 1 and the target is 50. Progress 90 passes both tests, so i is 2 and
        // the target is 100.
        int progress = mSlider.getProgress();

        // Find the index of the position by checking what range progress is in
        int i;
        for (i = 0; i < mIntermediatePosition.size(); i++)
          if (progress < mIntermediatePosition.get(i))
            break;

        // Animate progress if Honeycomb or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
          animateSeekbar(progress, mSliderProgress.get(i), ANIMATION_DURATION);
        else {
          mSlider.setProgress(mSliderProgress.get(i));
        }
        Hotspot.hotspotLog(TAG, "Stop tracking slide bar = " + i + "  progress =" + progress);
      }
    });

    mInitialized = true;

    // set up checkbox view to be used to en / disable the Auto Background
    // Connectivity control
    mABCEnableCB.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        HotspotService service = HotspotService.getInstance();

        if (service == null) {
          // Service isn't running so we disable the slider
          enableSlider(false);
          setDescription(-1);
        } else {
          if (((CheckBox) v).isChecked()) {
            service.setAutoConnectEnabled(true);
          } else {
            service.setAutoConnectEnabled(false);
          }
        }
      }
    });
  }

  // Search for progress in slider progress , returns position if exists
  // or returns -1 so 0 can be a valid position - 0,1,2...
  private int progress2position(int progress) {
    // Linear search for an exact match. With stops [0, 50, 100], progress 50 gives 1 and progress
    // 49 gives -1.
    boolean found = false;
    int i = 0;
    for (; i < mSliderProgress.size(); i++)
      if (progress == mSliderProgress.get(i)) {
        found = true;
        break;
      }

    if (!found)
      i = -1;

    return i;
  }

  // Returns the slider progress for a position, 1 below the range
  // and 99 above it
  private int position2progress(int position) {
    // The default of 1 is returned for negative positions.
    int progress = 1;
    if (position < 0)
      ;
    else if (position >= mSliderProgress.size())
      progress = 99;
    else
      progress = mSliderProgress.get(position);

    return progress;
  }

  /**
   * Animate, or don't animate, the setting of the position of the slider
   */
  @Override
  public void setSliderPosition(int position, boolean animate) {
    Hotspot.hotspotLog(TAG, 2, "Set slider position to " + position
        + (animate ? " with animation" : " without aninmation"));
    // Goes through position2progress, so a position below the range targets progress 1 and one
    // above it targets 99. The change is animated from the current progress only on Honeycomb or
    // later.
    int targetProgress = position2progress(position);
    if (animate && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
      animateSeekbar(mSlider.getProgress(), targetProgress, ANIMATION_DURATION);
    } else {
      // ValueAnimator needs Honeycomb or later
      mSlider.setProgress(targetProgress);
    }
  }

  /**
   * Animate the slider seekbar
   */
  @SuppressLint("NewApi")
  private void animateSeekbar(int from, int to, long duration) {
    // Every frame calls setProgress, which fires onProgressChanged with each intermediate value.
    ValueAnimator anim = ValueAnimator.ofInt(from, to);
    anim.setDuration(duration);
    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int animProgress = (Integer) animation.getAnimatedValue();
        mSlider.setProgress(animProgress);
      }
    });
    anim.start();
  }

  /**
   * An out-of-range index is ignored. The previous highlight is cleared only if its index is still
   * valid for the current buttons.
   */
  private void toggleSelectedTo(int mIndex) {
    if (mIndex >= 0 && mIndex < mButton.size()) {
      if (msLastSelectedButton >= 0 && msLastSelectedButton < mButton.size())
        mButton.get(msLastSelectedButton).unselect();
      msLastSelectedButton = mIndex;
      mButton.get(msLastSelectedButton).select();
    }
  }

  private void showTextDescription(int to, boolean animate) {
    if (to < mButton.size() && to >= 0) {
      // The highlight moves even when the short description is empty; in that case no text is set.
      String description = mButton.get(to).shortDescription;
      toggleSelectedTo(to);
      int firstLength = description.length();
      if (firstLength > 0) {
        // Only the appended read-more text is underlined: for a short description of length 20,
        // the span runs from 20 to the end of the combined string.
        description += getString(R.string.slider_read_more_msg);
        SpannableString ss = new SpannableString(description);
        ss.setSpan(new UnderlineSpan(), firstLength, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (animate) {
          mDescriptionTextSwitcher.setText(ss);
        } else {
          mDescriptionTextSwitcher.setText(ss);
        }
      }
    }
  }

  private void showFullTextDescription(int to, boolean animate) {
    // Kept so that the catch can restore the previous index when the lookup of to fails.
    int old = msLastSelectedButton;
    try {
      if (msLastSelectedButton >= 0)
        mButton.get(msLastSelectedButton).unselect();
      msLastSelectedButton = to;
      mButton.get(msLastSelectedButton).select();
      String description = mButton.get(to).longDescription;
      if (animate) {
        mDescriptionTextSwitcher.setText(description);
      } else {
        mDescriptionTextSwitcher.setText(description);
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      msLastSelectedButton = old;
    }
  }

  @SuppressLint("NewApi")
  void fadeIn(TextView tv) {
    // Animate a quick fade in
    tv.clearAnimation();
    tv.setAlpha(0f);
    tv.setVisibility(View.VISIBLE);
    // The fade lasts ANIMATION_DURATION minus 200, which is 300 ms.
    tv.animate().alpha(1f).setDuration(ANIMATION_DURATION - 200).setListener(null);
  }

  @SuppressLint("NewApi")
  void fadeOut(TextView tv) {
    // Animate a quick fade out
    tv.clearAnimation();
    tv.animate().alpha(0f).setDuration(ANIMATION_DURATION - 200).setListener(null);
  }

  private void setDescription(int position) {
    showTextDescription(position, mAnimate);
  }

  /**
   * Enable or disable the slider + its associated buttons
   */
  private void enableSlider(boolean value) {
    // Disables or enables every button along with the seek bar, so touches on either are blocked
    // together.
    mSlider.setEnabled(value);
    for (SliderButton button : mButton) {
      button.setEnabled(value);
    }
  }

  protected void setupOptionsMenu(Menu menu) {
    menu.clear();
    menu.add(0, MENU_ID_SETTINGS, 0, R.string.menu_settings).setIcon(R.drawable.settings);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    getActivity().setTitle(getResources().getString(R.string.slider_fragment_title));
    
    // setupOptionsMenu clears the whole menu before adding the settings item, so any items added
    // by others are removed as well.
    if (menu != null)
      menu.removeItem(MENU_ID_SETTINGS);
    setupOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The superclass result is ignored; only the settings item is handled here.
    super.onOptionsItemSelected(item);   
    int id = item.getItemId();

    if (id == MENU_ID_SETTINGS) {
      Intent myIntent = new Intent();
      // Opens the settings activity by class name within this application's own package.
      myIntent.setClassName(getActivity().getPackageName(),
          "com.ixvirio.offloader.OffloaderSettingsActivity");
      startActivity(myIntent);
      return true;
    }
    // Returns false for items this fragment did not handle.
    return false;
  }

  static boolean reportedBefore = false;

  /**
   * Saved in the "hotspotservice" preferences with a synchronous commit. When no service is
   * running nothing is written, so the value is dropped.
   */
  public static void setEverSeenLTEState(boolean ltestate) {
    // avoid NPE when the service hasn't been created yet
      HotspotService service = HotspotService.getInstance();
      if (service!=null) {
      SharedPreferences prefs = service.getContext().getSharedPreferences(
          "hotspotservice", Context.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putBoolean(LTE_STATE, ltestate);
      prefedit.commit();
    }
  }

  public static boolean getEverSeenLTEState() {
    // avoid NPE when the service hasn't been created yet
    HotspotService service = HotspotService.getInstance();
    // Returns false when no service is running. The "three-button-mode" policy flag forces true
    // and writes it back, so later reads agree; otherwise the stored flag is returned.
    boolean ltestate = false; // default
    if (service!=null) {
      SharedPreferences prefs = service.getContext().getSharedPreferences(
          "hotspotservice", Context.MODE_PRIVATE);
      // three-button mode in the policy forces the LTE layout
       if (OffloaderUtils.getBooleanFromPolicy("three-button-mode", false)) {
        ltestate = true;
          SharedPreferences.Editor prefedit = prefs.edit();
          prefedit.putBoolean(LTE_STATE, true);
          prefedit.commit();
      } else {
      ltestate = prefs.getBoolean(LTE_STATE, false);
      }
    }
    return ltestate;
  }
}
