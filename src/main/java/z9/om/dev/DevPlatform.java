/*
 * Device platforms, each carrying a fixed prefix for external ids.
 */
package z9.om.dev;

public enum DevPlatform {
    VIDEO_Z9("z9video:");

    public final String externalIdPrefix;

    DevPlatform(String externalIdPrefix) {
        this.externalIdPrefix = externalIdPrefix;
    }
}
