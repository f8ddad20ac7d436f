package ru.cylaren.GameEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds which boxes overlap. Boxes are centred at x, y and w by h, in fixed point with 11
 * fraction bits; touching edges do not overlap. Proxies are numbered in creation order, and a
 * pair is always reported with the earlier proxy first.
 */
public class BroadPhase {

	public interface PairCallback {
		/**
		 * Returns the pair's user data, handed back to pairRemoved.
		 */
		Object pairAdded(Object proxy1, Object proxy2);

		void pairRemoved(Object proxy1, Object proxy2, Object pairUserData);
	}

	private final PairCallback mCallback;
	private final ArrayList<int[]> mBoxes = new ArrayList<int[]>();
	private final ArrayList<Object> mUserData = new ArrayList<Object>();
	/**
	 * Current pairs, keyed by (a << 32 | b) with a < b, with their user data.
	 */
	private final LinkedHashMap<Long, Object> mPairs = new LinkedHashMap<Long, Object>();

	public BroadPhase(PairCallback callback) {
		mCallback = callback;
	}

	public int createProxy(int x_f, int y_f, int w_f, int h_f, Object userData) {
		mBoxes.add(new int[] { x_f, y_f, w_f, h_f });
		mUserData.add(userData);
		return mBoxes.size() - 1;
	}

	public void moveProxy(int proxy, int x_f, int y_f, int w_f, int h_f) {
		int[] box = mBoxes.get(proxy);
		box[0] = x_f;
		box[1] = y_f;
		box[2] = w_f;
		box[3] = h_f;
	}

	/**
	 * Reports the pairs that stopped overlapping since the last commit, then those that began.
	 */
	public void commit() {
		for (Iterator<Map.Entry<Long, Object>> it = mPairs.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Long, Object> pair = it.next();
			int a = (int) (pair.getKey() >> 32);
			int b = (int) (long) pair.getKey();
			if (!overlap(mBoxes.get(a), mBoxes.get(b))) {
				it.remove();
				mCallback.pairRemoved(mUserData.get(a), mUserData.get(b), pair.getValue());
			}
		}
		final int num = mBoxes.size();
		for (int a = 0; a < num; ++a) {
			for (int b = a + 1; b < num; ++b) {
				if (!overlap(mBoxes.get(a), mBoxes.get(b)))
					continue;
				Long key = ((long) a << 32) | b;
				if (!mPairs.containsKey(key))
					mPairs.put(key, mCallback.pairAdded(mUserData.get(a), mUserData.get(b)));
			}
		}
	}

	/**
	 * Writes the user objects of the boxes overlapping the given box into out, up to its length,
	 * and returns how many were written.
	 */
	public int query(int x_f, int y_f, int w_f, int h_f, Object[] out) {
		int[] box = { x_f, y_f, w_f, h_f };
		int num = 0;
		for (int i = 0; i < mBoxes.size() && num < out.length; ++i) {
			if (overlap(box, mBoxes.get(i)))
				out[num++] = mUserData.get(i);
		}
		return num;
	}

	private static boolean overlap(int[] a, int[] b) {
		return 2L * Math.abs((long) a[0] - b[0]) < (long) a[2] + b[2]
				&& 2L * Math.abs((long) a[1] - b[1]) < (long) a[3] + b[3];
	}
}
