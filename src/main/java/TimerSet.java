/** Running clocks of the play session, in ticks. */
public final class TimerSet {

    public static long[] timers = new long[4];

    private TimerSet() {}

    public static void advance(byte id, int ticks) {
        // id must be 0 to 3; negative ticks wind the clock back.
        timers[id] += ticks;
    }
}
