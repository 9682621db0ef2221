/*
 * Abstract transform of a TransformableType into another TransformableType.
 */
package types;

import typesystem.TransformableType;

public abstract class TypeTransformer {
    public abstract TransformableType transformType(TransformableType type);
}
