package z9.license;

/** Part of the licence stand-in: what a licence counts. */
public enum Quantifiable {
    CAMERA
}
