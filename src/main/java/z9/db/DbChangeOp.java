/*
 * The kind of change a DbChange records, set by DbFacade's interceptor.
 */
package z9.db;

public enum DbChangeOp {
    INSERT, UPDATE, DELETE
}
