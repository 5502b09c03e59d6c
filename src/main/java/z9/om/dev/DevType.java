/*
 * The kind of a dev, fixed by the Camera and VMS constructors.
 */
package z9.om.dev;

public enum DevType {
    CAMERA, VMS
}
