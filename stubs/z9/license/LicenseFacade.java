package z9.license;

/**
 * Stand-in for the licence system, which can't be had here. It always refuses: no key, setting or
 * date passes it.
 */
public final class LicenseFacade {
    private LicenseFacade() {}

    /** Would return the licensed count of q (null: no limit); here it always throws. */
    public static Integer verify(Quantifiable q, boolean required) throws LicenseException {
        throw new LicenseException("no licence for " + q);
    }
}
