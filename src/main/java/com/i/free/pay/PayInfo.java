/*
 * Static lookup tables for the in-game purchases, each keyed by the same product strings such as
 * "6RMB(Unlock)". init fills the prompt texts (tips), display names (feeNames), item counts (nub)
 * and billing index codes (BillingIndex). PayClass.pay calls init before each billing request and
 * reads BillingIndex to choose the product.
 */
package com.i.free.pay;

import java.util.HashMap;

public class PayInfo {

	public static HashMap<String, String> TelcomInfoCode = new HashMap<String, String>();

	public static HashMap<String, String> feeNames = new HashMap<String, String>();
    public static HashMap<String, String> tips = new HashMap<String, String>();
	public static HashMap<String, String> okInfos = new HashMap<String, String>();
	public static HashMap<String, Integer> nub = new HashMap<String, Integer>();

	public static HashMap<String, String> BillingIndex = new HashMap<String, String>();
	public static HashMap<String, String> OperatorSuffix = new HashMap<String, String>();
	public static HashMap<String, String> UincomCode = new HashMap<String, String>();
	public static HashMap<String, String> UincomName = new HashMap<String, String>();
	public static HashMap<String, String> UincomPrice = new HashMap<String, String>();

	/**
	 * Uses put only, so repeated calls overwrite the same five entries rather than adding more.
	 */
	public static void init() {
		 tips.put("6RMB(Unlock)", "确认支付6元激活后续关卡");
	     tips.put("1RMB(25GD)", "确认支付1元获得小鱼25个");
	     tips.put("2RMB(60GD)", "确认支付2元获得小鱼60个");
	     tips.put("3RMB(100GD)", "确认支付3元获得小鱼100个");
	     tips.put("4RMB(150GD)", "确认支付4元获得小鱼150个");

		feeNames.put("6RMB(Unlock)", "激活正版");
		feeNames.put("1RMB(25GD)", "小鱼果冻25个");
		feeNames.put("2RMB(60GD)", "小鱼果冻60个");
		feeNames.put("3RMB(100GD)", "小鱼果冻100个");
		feeNames.put("4RMB(150GD)", "小鱼果冻150个");
		
		// Item count granted per product; the unlock grants no items, so it maps to 0.
		nub.put("6RMB(Unlock)", 0);
		nub.put("1RMB(25GD)", 25);
		nub.put("2RMB(60GD)", 60);
		nub.put("3RMB(100GD)", 100);
		nub.put("4RMB(150GD)", 150);

		// Three-digit codes passed to GameInterface.doBilling as the billing index of each
		// product.
		BillingIndex.put("6RMB(Unlock)", "000");
		BillingIndex.put("1RMB(25GD)", "001");
		BillingIndex.put("2RMB(60GD)", "002");
		BillingIndex.put("3RMB(100GD)", "003");
		BillingIndex.put("4RMB(150GD)", "004");
		
	}

}
