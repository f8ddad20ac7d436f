/*
 * Gates later levels behind a one-off unlock purchase: isDemo checks a saved flag, and pay runs
 * the billing flow on the UI thread and sets that flag when billing succeeds. The constructor
 * stores the activity in a static field, so a PayClass must be constructed before the static pay
 * is called.
 */
package com.i.free.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import cn.cmgame.billing.api.GameInterface;

import com.umeng.analytics.MobclickAgent;

import ru.cylaren.Pingvin.PingvinActivity;

public class PayClass {

	public static final boolean isDemo = false;

	static Activity activity = null;

	private AlertDialog.Builder aBuilder = null;

	private final int DEMOLEVEL = 4;

	public PayClass(Activity activity) {
		PayClass.activity = activity;
	}

	/**
	 * True from level 4 upward until the unlock flag reads 1; e.g. level 3 is never locked, and
	 * level 5 stays locked while the stored value is still its default 0.
	 */
	public boolean isDemo(int currLevel) {
		return currLevel >= DEMOLEVEL
				&& PingvinActivity.sp.getInt("6RMB(Unlock)", 0) == 0;
	}

	private boolean flag = false;

	public void showRemindDialog() {
		pay();
		flag = true;
	}

	public static void pay() {
		// Fills the lookup maps before each request so the BillingIndex lookup below finds the
		// unlock code.
		PayInfo.init();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GameInterface.BillingCallback billingCallback = new GameInterface.BillingCallback() {

					@Override
					public void onBillingSuccess(String billingIndex) {
						// commit writes synchronously, so the unlock is saved before the analytics
						// event is sent.
						SharedPreferences.Editor e = PingvinActivity.sp.edit();
						e.putInt("6RMB(Unlock)", 1);
						e.commit();
						MobclickAgent.onEvent(activity,
								"CM_PJ_6RMB(Unlock)_Paysuccess");
						System.out.println("OK");
					}

					@Override
					public void onBillingFail(String billingIndex) {
						System.out.println("FAIL");
					}

					@Override
					public void onUserOperCancel(String billingIndex) {
						System.out.println("CANCEL");
					}
				};
				GameInterface.doBilling(activity, true, true,
						PayInfo.BillingIndex.get("6RMB(Unlock)"),
						billingCallback);
			}
		});
	}

}
