/*
 * Runs a caller's pending action at a point chosen by the subclass through getState: before or
 * after prepareFor inside show, or when the activity starts or stops. A run action is cleared, so
 * it does not run again unless a later show call supplies a new one. AdLoader.update is called
 * after each of these points. Separately, static fields and a broadcast receiver capture the
 * current item from a Paused state broadcast while awaitingItem is set. The receiver must be
 * registered before currentItem can be filled, and unregistering clears it so it can be registered
 * again.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	
	/**
	 * Set by show and held until a matching timing runs it. A second show call replaces it, so an
	 * earlier action that has not run is dropped.
	 */
	private Runnable mPendingAction;
	
	boolean enabled = true;
	
	protected abstract boolean canShow();
	protected abstract boolean canShowFor(Activity activity);
	protected abstract boolean prepareFor(Activity activity);
	protected abstract int getState(); 
	
	public final boolean show(Activity activity, Runnable nextAction) {
		mPendingAction = nextAction;
		
		// getState is read before and after prepareFor. A subclass may report
		// ActionTiming.BEFORE_PREPARE or ActionTiming.AFTER_PREPARE to run the action
		// synchronously, or a start/stop timing to defer it.
		if (getState() == ActionTiming.BEFORE_PREPARE) {
			runPendingAction();
			AdLoader.update();
		}
		
		prepareFor(activity);

		if (getState() == ActionTiming.AFTER_PREPARE) {
			runPendingAction();
			AdLoader.update();
		}

		return true;
	}

	/**
	 * Nulling after run means that when both start and stop match, the action runs only on
	 * whichever comes first. If run throws, the action stays set.
	 */
	private void runPendingAction() {
		if (mPendingAction != null) {
			mPendingAction.run();
			mPendingAction = null;
		}
	}
	
	protected final void onActivityStarted() {
		if (getState() == ActionTiming.ON_START || getState() == ActionTiming.ON_START_OR_STOP) {
			runPendingAction();
		}

		// Runs on every start, whether or not an action ran.
		AdLoader.update();
	}

	protected final void onActivityStopped() {
		if (getState() == ActionTiming.ON_START_OR_STOP) {
			runPendingAction();
		}

		AdLoader.update();
	}
	
	protected void onBeforeShow(Activity activity) {
		
	}
	
	protected void onAfterShow(Activity activity) {
		
	}
	
	protected void onDismissed(Activity activity) {
		
	}
	
	static Context appContext;
	static AudioItem currentItem;
	static boolean adLoaded;
	static boolean awaitingItem;
    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers at most once. Later calls do nothing until unregisterStateReceiver clears the
     * field.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                // Thrown when the receiver is not registered with this context. It is only
                // printed, and the field is still cleared below.
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }
    
	// Keeps the paused item while one is awaited
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			// Ignores null intents and any action other than the state-change broadcast.
			if (intent == null || !"com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				return;
			}

			final String stateCode = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.STATE");
			if (stateCode == null) {
				return;
			}

			final AudioService.PlaybackState state;
			try {
				// The extra must match a PlaybackState constant name exactly. Unknown names are
				// dropped silently.
				state = AudioService.PlaybackState.valueOf(stateCode);
			} catch (IllegalArgumentException e) {
				return;
			}

			switch (state) {
			case Paused:
			    // Only the first Paused broadcast after awaitingItem is set is captured. Later
			    // pauses leave currentItem unchanged until awaitingItem is set again.
			    if (awaitingItem) {
			    	currentItem = intent.getParcelableExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.CURRENT_ITEM");
			    	awaitingItem = false;
			    }

				break;
			default:
					break;
			}
		}
	}
}
