/*
 * Abstract mapping from one TransformableType to another TransformableType.
 */
package types;

import typesystem.TransformableType;

public abstract class TypeMapper {
    public abstract TransformableType transform(TransformableType type);
}
