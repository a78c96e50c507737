package com.appyet.view.observablescrollview;

/**
 * The direction of the last scroll of an observable list: UP when the content moved up (toward the
 * end of the list), DOWN when it moved down, STOP when it did not move.
 */
public enum ScrollState {
	STOP,
	UP,
	DOWN
}
