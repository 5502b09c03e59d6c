package z9.validation;

/** Validation runs headless (no user to ask) when set, as in a driver. */
public final class HeadlessValidationMgr {
    private static volatile boolean headless;

    private HeadlessValidationMgr() {}

    public static void setHeadless(boolean headless) {
        HeadlessValidationMgr.headless = headless;
    }
}
