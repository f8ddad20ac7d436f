/*
 * Checks the broad phase with boxes given as centre and full size in fixed point, where 1 << 11 is
 * one unit. The pair callbacks fire on commit when two boxes begin or stop overlapping, and query
 * counts the boxes touching a region with no commit at all.
 */
package ru.cylaren.GameEngine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BroadPhaseTest {

	@Test
	public void pairIsAddedOnceCameraFirstAndRemovedWhenTheBoxesPart() {
		final List<String> events = new ArrayList<String>();
		// The object that pairAdded returns comes back to pairRemoved, which the last assertion
		// sees as " data".
		BroadPhase bp = new BroadPhase(new BroadPhase.PairCallback() {
			public Object pairAdded(Object proxy1, Object proxy2) {
				events.add("+" + proxy1 + proxy2);
				return "data";
			}

			public void pairRemoved(Object proxy1, Object proxy2, Object pairUserData) {
				events.add("-" + proxy1 + proxy2 + " " + pairUserData);
			}
		});
		bp.createProxy(0, 0, 4 << 11, 4 << 11, "C");
		int ice = bp.createProxy(10 << 11, 0, 2 << 11, 2 << 11, "I");
		bp.commit();
		// The ice at 9..11 is clear of the camera's -2..2, so the first commit reports nothing.
		assertEquals(0, events.size());

		// ice -> 0.5..2.5 overlaps the camera's -2..2; it is made later but comes second
		bp.moveProxy(ice, 3 << 10, 1 << 11, 2 << 11, 2 << 11);
		bp.commit();
		bp.commit();
		assertEquals(Arrays.asList("+CI"), events);

		// edges touching at x = 2 no longer overlap
		bp.moveProxy(ice, 3 << 11, 0, 2 << 11, 2 << 11);
		bp.commit();
		bp.commit();
		assertEquals(Arrays.asList("+CI", "-CI data"), events);
	}

	@Test
	public void queryFindsTheBoxesCoveringAPoint() {
		BroadPhase bp = new BroadPhase(null);
		bp.createProxy(0, 0, 4 << 11, 4 << 11, "C");
		bp.createProxy(3 << 11, 0, 2 << 11, 2 << 11, "I");
		Object[] out = new Object[4];

		// A 0.25-wide box at 3.5 lies inside the ice's 2..4 only; at 2 it touches both boxes, and
		// at 9 it touches neither.
		assertEquals(1, bp.query(7 << 10, 0, 1 << 9, 1 << 9, out));
		assertEquals("I", out[0]);
		assertEquals(2, bp.query(2 << 11, 0, 1 << 9, 1 << 9, out));
		assertEquals(Arrays.asList("C", "I"), Arrays.asList(out).subList(0, 2));
		assertEquals(0, bp.query(9 << 11, 0, 1 << 9, 1 << 9, out));
	}
}
