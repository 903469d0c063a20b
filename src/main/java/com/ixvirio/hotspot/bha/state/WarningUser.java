package com.ixvirio.hotspot.bha.state;

import com.ixvirio.hotspot.EvalModeManager;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotRadioControl;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.StateContext;

/**
 * 
 * <p>This class represents the behavior of the BHA state machine when
 * it is displaying a warning to the user, hoping to have them engage
 * an action.</p>
 *
 */
public class WarningUser extends State {
	// Logging tag
	private static final String TAG = WarningUser.class.getCanonicalName();
	
	/**
	 * Generates a new warning state.
	 * @param ctx BHA context
	 */
	public WarningUser(StateContext ctx) {
		super(ctx);
		// Construction itself shows the warning notification. The exits through loginSuccess and
		// wifiDisconnect hide it again before leaving this state.
		Hotspot.hotspotLog(TAG, "BHA - Warning User about ssid: " + mCtx.getSsid());
		
		// Display notification
		Blackhole.getInstance().showNotification();
		
		// Eval mode processing
		HotspotService hServ = HotspotService.getInstance();
		if (hServ != null && hServ.isEvalModeEnabled()) {
			EvalModeManager.processBlackhole("BHA_STATE_CHANGE",
			    3, mCtx.getContext());
		}
	}
	
	/**
	 * Move into the Idle state from WarningUser because we got a successful
	 * login event.
	 * @return New Idle state
	 */
	@Override
	public State loginSuccess() {
	  Hotspot.hotspotLog(TAG, 3, "Handled loginSuccess: " +getClass().getCanonicalName());
		
		// We also need to hide our notification for blackholing
		Blackhole.getInstance().hideNotification();
		return new Idle(mCtx);
	}
	
	/**
	 * Move into the Inactive state from WarningUser because we got a
	 * wifi disconnect notification.
	 * @return New Inactive state
	 */
	@Override
	public State wifiDisconnect() {
	  Hotspot.hotspotLog(TAG, 3, "Handled wifiDisconnect: " +getClass().getCanonicalName());

		// Wifi disconnect: hide notification
		Blackhole.getInstance().hideNotification();
		return new Inactive(mCtx);
	}
	
	/**
	 * User present does not cause a transition nor error from this state.
	 * @return Existing Warning User state.
	 */
	@Override
	public State userPresent() {
		//Do nothing here.
		//We should not cancel the warning (just because user present)
		return this;
	}
	
  /**
   * Login failure does not cause a transition from this state.
   * @return Existing Warning User state
   */
	@Override
	public State loginFailed() {
	  //Do nothing here
	  return this;
	}
	
  /**
   * Notification dismissed
   * @return A new Idle state
   */
	@Override
	public State notificationDismissed() {
	  Hotspot.hotspotLog(TAG, 3, "Handled notificationDismissed: " +getClass().getCanonicalName());

	  HotspotService hServ = HotspotService.getInstance();
	   
	  if ((hServ != null) && (hServ.isEvalModeEnabled())) {
      EvalModeManager.processBlackhole("BHA_ACTION",
          0,
          mCtx.getContext());
    }
				
		return new Idle(mCtx);
	}
	
  /**
   * Handles the option the user picked on the warning notification.
   * @param selected Bit flags: 1 remember, 2 ignore, 4 disconnect
   * @return The next state
   */
	@Override
	public State notificationEngaged(int selected) {
	   // The default keeps the machine in WarningUser. It only survives when a disconnect without
	   // remember is picked and no service instance exists.
	   State retState = this;
	   
	   Hotspot.hotspotLog(TAG, 3, "Handled notificationEngaged: " +getClass().getCanonicalName());
	   
	   boolean ignore = false;
	   boolean disconnect = false;
	   boolean remember = false;
	   
      // Translate selected number to something coder-friendly
      if ((selected & 2) > 0) {
         ignore = true;
      }
      if ((selected & 4) > 0) {
         disconnect = true;
      }
      if ((selected & 1) > 0) {
         remember = true;
      }
      
      HotspotService hServ = HotspotService.getInstance();
      SSID bhSsid = mCtx.getSsid();
      
      // Ignoring always returns to Idle. Only the remembered choice is written to the blackhole
      // database.
      if (ignore) {
         if (remember) {
            // Remember the ignore decision
            mCtx.getBlackholeDB().manipulateBlackholeDB(bhSsid,
                  3,
                  2);
            
            if (hServ != null && hServ.isEvalModeEnabled()) {
               EvalModeManager.processBlackhole("BHA_ACTION", 3, mCtx.getContext());
            }
         } else {
           if (hServ != null && hServ.isEvalModeEnabled()) {
             EvalModeManager.processBlackhole("BHA_ACTION", 1, mCtx.getContext());
           }
         }
         
         retState = new Idle(mCtx);
      } else if (disconnect) {
        // A remembered disconnect goes to Inactive even when the service is missing and no network
        // was removed.
        if (remember) {
          // Forget the network!
          if (hServ != null) {
            // Remove the network configuration; this is a decision by the user.
            hServ.removeNetwork(bhSsid, false);
            
            if (hServ.isEvalModeEnabled()) {
              EvalModeManager.processBlackhole("BHA_ACTION", 4, mCtx.getContext());
            }
          } else {
            Hotspot.hotspotLog(TAG, "lost service context - cannot call removeNetwork");
          }
          
          retState = new Inactive(mCtx);
        } else {
          // Turn off wifi
          if (hServ != null) {
            HotspotRadioControl hControl = hServ.getHotspotRadioControl();
            if (hControl.triggerDisableWifi()) {
              Hotspot.hotspotLog(TAG, "User picked non-remembered disconnect: disabled wifi.");
              
              if (hServ.isEvalModeEnabled()) {
                EvalModeManager.processBlackhole("BHA_ACTION", 2, mCtx.getContext());
              }
            } else {
              Hotspot.hotspotLog(TAG, "User picked non-remembered disconnect but failed to disable wifi.");
            }
            
            retState = new Active(mCtx);
          }
        }
      } else {
        // With neither ignore nor disconnect, this is handled exactly as a dismissal, including
        // its eval-mode report, and ends in Idle.
        retState = notificationDismissed();
      }
		
		return retState;
	}

  /**
   * Returns that this is a warning user state.
   * @return Positive confirmation
   */
	@Override
	public boolean isWarningUser() {
		return true;
	}
}
