/*
 * The kind of destination a SyncStateElement names; DEV is the only one.
 */
package z9.om.sync;

public enum SyncDestinationType {
    DEV
}
