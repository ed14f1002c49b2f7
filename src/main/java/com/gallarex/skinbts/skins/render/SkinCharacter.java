/*
 * Keeps the last value given to SetRunning in a package-private field, which is false until
 * SetRunning is first called.
 */
package com.gallarex.skinbts.skins.render;

/**
 * The character model's state that the viewer sets. Part of the renderer stand-in: nothing
 * animates it, it keeps what it is told.
 */
public class SkinCharacter {

    boolean running;

    public void SetRunning(boolean running) {
        this.running = running;
    }
}
