/** The stage-end result page. */
public final class StageResult {

    public static boolean active;

    /**
     * Never instantiated; the static flag is all of its state.
     */
    private StageResult() {}
}
