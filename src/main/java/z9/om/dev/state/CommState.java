/*
 * Whether a dev aspect communicates, as DevStateRecord stores it.
 */
package z9.om.dev.state;

public enum CommState {
    ONLINE, OFFLINE
}
