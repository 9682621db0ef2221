/*
 * Three stability levels: STABLE, FIR_UNSTABLE and IR_UNSTABLE, in declared order.
 */
package app.status;

public enum StabilityLevel {
    STABLE,
    FIR_UNSTABLE,
    IR_UNSTABLE
}
