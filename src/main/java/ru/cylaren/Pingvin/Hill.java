/*
 * Hill actor holding a bit-flag type built from isBig and isOil; its collision handler does
 * nothing.
 */
package ru.cylaren.Pingvin;

import ru.cylaren.GameEngine.GameObject;

public class Hill extends GameActor {
	static public final int isBig = 0x01;
	static public final int isOil = 0x02;
	public int type = 0;

	public Hill(GameObject gobj, int type) {
		this.type = type;
	}
	
	@Override
	void OnCollision(GameObject gobj) {
	}
	
}
