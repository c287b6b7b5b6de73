/*
 * Names STREAM as the only player type, the preference fallback.
 */
package com.cylerio.radio.habibullahapp;

public enum PlayerType {
    STREAM
}
