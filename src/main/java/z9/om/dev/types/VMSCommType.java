/*
 * Protocol of a VMS connection, stored by name on VMS.
 */
package z9.om.dev.types;

public enum VMSCommType {
    HTTP, HTTPS
}
