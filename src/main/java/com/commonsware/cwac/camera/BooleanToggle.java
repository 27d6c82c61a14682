package com.commonsware.cwac.camera;

/**
 * Boolean option whose invert leaves its input as it is; subclasses may turn it around.
 */
public class BooleanToggle {

	public boolean invert(boolean p) {
		return p;
	}
}
