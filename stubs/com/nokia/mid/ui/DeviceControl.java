// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): this machine has no lights or vibra,
// so each call that switches one prints what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl {

    private static long vibraEnd;

    public static void setLights(int num, int level) {
        System.out.println("[phone] lights " + num + " level " + level);
    }

    public static void startVibra(int freq, long duration) {
        vibraEnd = System.currentTimeMillis() + duration;
        System.out.println("[phone] vibra " + freq + "% for " + duration + " ms");
    }

    public static void stopVibra() {
        if (System.currentTimeMillis() < vibraEnd) {
            vibraEnd = 0;
            System.out.println("[phone] vibra stopped");
        }
    }
}
