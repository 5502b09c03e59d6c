package z9.license;

/** Part of the licence stand-in: a refusal. */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
