/*
 * Projection of a TypeRef with a variance, possibly a star projection, substitutable through a
 * Substitutor.
 */
package types;

import substitution.Substitutor;
import typesystem.ProjectionMarker;

public interface TypeProjection extends ProjectionMarker {

	ProjectionVariance getVariance();

	TypeRef getType();

	boolean isStarProjection();

	TypeProjection substitute(Substitutor typeSubstitutor);
}
