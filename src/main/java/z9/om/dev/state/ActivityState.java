/*
 * Whether a dev aspect is active, as DevStateRecord stores it.
 */
package z9.om.dev.state;

public enum ActivityState {
    ACTIVE, INACTIVE
}
