/*
 * Declares an empty abstract class; it has no fields, constructors or methods.
 */
package app.activity;

public abstract class AbstractPlaceholder {
}
