public class SoundEffects {
    public static boolean muted;

    public SoundEffects() {
        muted = false;
    }

    /**
     * Every method here is empty, so these calls do nothing. Only the constructor touches muted.
     */
    public static void playReset() {}
    public static void playMove() {}
    public static void playDrop() {}
    public static void playClear() {}
    public static void playStart() {}

    public static void setMuted(boolean muted) {}

    public static void playGameOver() {}
}
