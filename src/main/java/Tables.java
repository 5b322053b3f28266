/**
 * Sine and cosine for each whole degree, in 16.16 fixed point (1.0 = 65536), computed once.
 */
public class Tables {

    public static final int[] sin = new int[360];
    public static final int[] cos = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            double angle = Math.toRadians(i);
            // Adding 0.5 before floor rounds to nearest: sin 30° = 0.5 gives 32768, sin 90° gives
            // 65536.
            sin[i] = (int) Math.floor(Math.sin(angle) * 65536 + 0.5);
            cos[i] = (int) Math.floor(Math.cos(angle) * 65536 + 0.5);
        }
    }
}
