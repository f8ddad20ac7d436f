/*
 * Supplies default actor hooks: landing accepted, air contact ignored, collision does nothing,
 * jump factor one.
 */
package ru.cylaren.Pingvin;

import ru.cylaren.GameEngine.GameObject;

public class GameActor extends GameObject.Component {
	public float jumpFactor = 1;

	boolean OnLand(GameObject gobj) { return true; };
	boolean OnAir(GameObject gobj) { return false; }
	void OnCollision(GameObject gobj) {};
	
	
}
