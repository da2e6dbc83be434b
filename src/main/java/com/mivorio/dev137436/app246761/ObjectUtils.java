package com.mivorio.dev137436.app246761;

final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * Null-safe equals; lists compare element by element through their items' equals.
	 */
	static boolean areEqual(Object a, Object b) {
		// Two nulls are equal; a null and a non-null never are.
		return (a == null) ? b == null : a.equals(b);
	}
}
