/*
 * Checks the physics controller through its int handles: the last creation argument is a user id,
 * and handles count from 0 in creation order and again after clear. States come back as four
 * floats per body, x and y first. Tests cover motion, layer-masked casts, layer and group
 * collisions, registered type-pair reports and limits.
 */
package ru.cylaren.GameEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PhysControlerTest {

	private static float[] states(PhysControler p, int... idx) {
		float[] out = new float[idx.length * 4];
		p.getStates(idx, idx.length, out);
		return out;
	}

	/**
	 * Twenty steps of 0.05 make one simulated second, which the tests' distances rely on.
	 */
	private static void run(PhysControler p, int steps) {
		for (int i = 0; i < steps; i++)
			p.step(0.05f, 6, 2);
	}

	@Test
	public void bodyMovesByItsVelocityAndStaticOneDoesNot() {
		PhysControler p = new PhysControler(false);
		p.setGravity(0, 0);
		int moving = p.createCircle(0, 0, 1, 1, 5);
		int fixed = p.createBox(10, 0, 2, 2, 0, 6);
		assertEquals(0, moving);
		assertEquals(1, fixed);
		p.setVelo(moving, 3, 0);
		p.setVelo(fixed, 3, 0);
		// After one second at 3 units per second the circle is at x = 3, while the box made with 0
		// as its fifth argument stays at x = 10 despite its velocity.
		run(p, 20);
		float[] s = states(p, moving, fixed);
		assertEquals(3, s[0], 1e-3);
		assertEquals(0, s[1], 1e-3);
		assertEquals(1, s[3], 0);
		assertEquals(10, s[4], 1e-3);
		assertEquals(0, s[5], 1e-3);
	}

	@Test
	public void layersAndGroupsDecideCastsAndCollisions() {
		PhysControler p = new PhysControler(false);
		int box = p.createBox(0, 0, 4, 2, 0, 10);	// full width 4
		int circle = p.createCircle(0, 0, 1, 0, 11);
		p.setCollisionLayer(box, 2);
		p.setCollisionLayer(circle, 4);
		int[] out = new int[4];
		// The box spans x -2..2 and the circle -1..1, so 1.5..1.9 hits only the box (id 10). Mask
		// 4|8 skips the box on layer 2; mask 6 matches both, and the count is 2 though out holds
		// one.
		assertEquals(1, p.aabbCast(new float[] { 1.5f, -0.5f, 1.9f, 0.5f }, -1, 0, out, 4));
		assertEquals(10, out[0]);
		assertEquals(0, p.aabbCast(new float[] { 2.1f, -0.5f, 2.5f, 0.5f }, -1, 0, out, 4));
		assertEquals(1, p.aabbCast(new float[] { -0.5f, -0.5f, 0.5f, 0.5f }, 4 | 8, 0, out, 4));
		assertEquals(11, out[0]);
		assertEquals(2, p.aabbCast(new float[] { -0.5f, -0.5f, 0.5f, 0.5f }, 6, 0, out, 1));

		assertFalse(passThrough(p, 2, 0, 2 | 4, 0));
		assertTrue(passThrough(p, 2, 0, 4, 0));
		assertTrue(passThrough(p, 2, 1, 2, 1));
	}

	/** Two circles run at each other; true when they pass through. */
	private static boolean passThrough(PhysControler p, int layerA, int groupA, int layerB, int groupB) {
		p.clear();
		p.setGravity(0, 0);
		int a = p.createCircle(-3, 0, 1, 1, 0);
		int b = p.createCircle(3, 0, 1, 1, 1);
		p.setCollisionLayer(a, layerA);
		p.setCollisionGroup(a, groupA);
		p.setCollisionLayer(b, layerB);
		p.setCollisionGroup(b, groupB);
		p.setVelo(a, 6, 0);
		p.setVelo(b, -6, 0);
		run(p, 20);
		float[] s = states(p, a, b);
		// Unhindered, each circle ends at x = 3 or -3, so b left of a means they crossed. Shared
		// layer bits with group 0 collide; no shared bit, or the same group 1, passes.
		return s[4] < s[0];
	}

	@Test
	public void registeredTypePairIsReportedWithUids() {
		PhysControler p = new PhysControler(false);
		p.setGravity(0, 0);
		p.addCollisionPair(3, 4);
		int pingva = p.createCircle(0, 0, 1, 1, 7);
		p.setCollisionType(pingva, 3);
		p.setCollisionType(p.createCircle(1.5f, 0, 1, 0, 8), 4);
		// This circle also touches the type-3 one, but types 3 and 5 are not a registered pair, so
		// one pair is reported.
		p.setCollisionType(p.createCircle(-1.5f, 0, 1, 0, 9), 5);
		p.step(0.02f, 6, 2);
		int[] pairs = new int[8];
		assertEquals(1, p.getCollisionPairs(pairs, 4));
		Arrays.sort(pairs, 0, 2);
		assertEquals(7, pairs[0]);
		assertEquals(8, pairs[1]);
		// Reading empties the list; the next step reports the still-touching pair again.
		assertEquals(0, p.getCollisionPairs(pairs, 4));
		p.step(0.02f, 6, 2);
		assertEquals(1, p.getCollisionPairs(pairs, 4));
	}

	@Test
	public void limitsHoldARestingFloeAndFreeADriftingOne() {
		PhysControler p = new PhysControler(false);
		p.setGravity(0, 0);
		int floe = p.createCircle(0, 0, 5, 1000000, 0);
		p.setLimits(floe, 0, 0);
		p.setForce(floe, 1e7f, 0);
		run(p, 4);
		assertEquals(0, states(p, floe)[0], 1e-3);
		p.setVelo(floe, 0, 1);	// Ice.update moves a resting floe by velocity
		p.step(0.1f, 6, 2);
		assertEquals(0.1f, states(p, floe)[1], 1e-3);
		p.setLimits(floe, 10000, 0);
		// The earlier force is never set again, so it alone drives the floe in x once the limit is
		// raised.
		run(p, 10);
		assertTrue(states(p, floe)[0] > 0.5f);
	}

	@Test
	public void clearEmptiesTheWorld() {
		PhysControler p = new PhysControler(false);
		p.createBox(0, 0, 2, 2, 0, 1);
		p.createCircle(0, 0, 1, 1, 2);
		p.clear();
		int[] out = new int[4];
		assertEquals(0, p.aabbCast(new float[] { -5, -5, 5, 5 }, -1, 0, out, 4));
		assertEquals(0, p.createCircle(0, 0, 1, 1, 3));
	}
}
