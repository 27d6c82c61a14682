/*
 * BooleanToggle variant whose invert returns the negation of its argument.
 */
package com.commonsware.cwac.camera;

public final class InvertingBooleanOption extends BooleanToggle {

	@Override
	public final boolean invert(boolean p) {
		return (!p);
	}
}
