/*
 * Declares coercion of a TypeRef and a nullability query.
 */
package types;

public interface TypeChecker {

	TypeRef coerce(TypeRef extType);

	boolean isNullable();

}
