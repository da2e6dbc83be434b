/*
 * One player kind, STREAM, is the only value.
 */
package com.mivorio.dev137436.app246761;

public enum PlayerType {
	STREAM
}
