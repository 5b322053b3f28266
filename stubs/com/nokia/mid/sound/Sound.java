// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound): this machine has no phone
// speaker, so each call that starts or stops a tone prints what the phone would do.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final int length;
    private boolean playing;

    public Sound(byte[] data, int type) {
        length = data.length;
    }

    public void play(int loop) {
        playing = true;
        System.out.println("[phone] speaker: tone of " + length + " bytes, loop " + loop);
    }

    public void stop() {
        if (playing) {
            playing = false;
            System.out.println("[phone] speaker: tone of " + length + " bytes stopped");
        }
    }
}
