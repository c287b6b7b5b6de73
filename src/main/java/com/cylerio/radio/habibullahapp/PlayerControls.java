/*
 * Names SEEK_TO as the one control a player can advertise.
 */
package com.cylerio.radio.habibullahapp;

/**
 * Control capabilities a player may offer.
 */
public final class PlayerControls {

    public enum Control { SEEK_TO }
}
