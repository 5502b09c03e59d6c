/*
 * Device models that DevModRestriction matches against; VMS_Z9 is the only one.
 */
package z9.om.dev;

public enum DevMod {
    VMS_Z9
}
