/*
 * Groups up to four components and passes update, activate and deactivate to each of them in the
 * order they were added. The engine activates an object when it enters the area around the camera,
 * deactivates it on leaving, and updates it each frame that physics runs.
 */
package ru.cylaren.GameEngine;

public class GameObject {
	protected static final int DEFAULT_ARRAY_SIZE = 4;
	private Component[] mComponents = new Component[DEFAULT_ARRAY_SIZE];
	int numComps = 0;
	public Scene.Actor mSceneObj = null;

	public static class Component {
		public void update(float timeDelta, GameObject gobj) {
		}

		public void activate(GameObject gobj) {
		}

		public void deactivate(GameObject gobj) {
		}
	}

	public void update(float timeDelta) {
		for (int i = 0; i < numComps; ++i) {
			Component comp = mComponents[i];
			comp.update(timeDelta, this);
		}
	}

	public void activate() {
		for (int i = 0; i < numComps; ++i) {
			Component comp = mComponents[i];
			comp.activate(this);
		}
	}

	public void deactivate() {
		for (int i = 0; i < numComps; ++i) {
			Component comp = mComponents[i];
			comp.deactivate(this);
		}
	}

	public void add(Component o) {
		mComponents[numComps++] = o;

	}

	/**
	 * Returns the first component whose class is klass or a subclass of it, or null if none
	 * matches.
	 */
	public <T> T getComponent(Class<T> klass) {
		for (int i = 0; i < numComps; ++i) {
			Component comp = mComponents[i];
			if (klass.isAssignableFrom(comp.getClass()))
				return klass.cast(comp);
		}

		return null;
	}
}
