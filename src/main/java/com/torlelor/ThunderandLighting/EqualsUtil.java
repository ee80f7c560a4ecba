package com.torlelor.ThunderandLighting;

final class EqualsUtil {
	private EqualsUtil() {
	}

	// Two nulls are equal.
	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
