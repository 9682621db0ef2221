/*
 * Subtype of TypeChecker that adds no members of its own.
 */
package types;

public interface TypeCompat extends TypeChecker {
}
