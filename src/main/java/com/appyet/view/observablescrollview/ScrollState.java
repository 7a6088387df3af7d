/*
 * UP means the summed offset grew over the gesture, DOWN that it shrank, STOP that it ended
 * unchanged.
 */
package com.appyet.view.observablescrollview;

/** Direction of the content movement during one touch gesture. */
public enum ScrollState {
    STOP, UP, DOWN
}
