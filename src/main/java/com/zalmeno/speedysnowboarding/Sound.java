/*
 * Holds a sound's id together with loaded and playing flags that callers set; it has no logic of
 * its own.
 */
package com.zalmeno.speedysnowboarding;

public class Sound {
    private int sound;
    private boolean loaded;
    private boolean playing;

    /**
     * Both flags start false until a caller sets them.
     */
    public Sound(int id) {
        sound = id;
        loaded = false;
        playing = false;
    }

    public void setLoaded(boolean loaded) { this.loaded = loaded;}

    public boolean isLoaded() {
        return loaded;
    }

    public int getSound() { return sound;}

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean getPlaying() {
        return playing;
    }
}
