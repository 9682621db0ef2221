/*
 * Provides equality, hashing and text for type projections through the TypeProjection accessors.
 * Two projections are equal when the star flag, the variance and the type all match.
 */
package types;

public abstract class AbstractTypeProjection implements TypeProjection {

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TypeProjection)) {
            return false;
        }
        TypeProjection that = (TypeProjection) other;
        if (isStarProjection() != that.isStarProjection()) {
            return false;
        }
        if (getVariance() != that.getVariance()) {
            return false;
        }
        if (!getType().equals(that.getType())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = getVariance().hashCode();
        if (TypeHelpers.isPlaceholder(getType())) {
            // Every placeholder type hashes to the same value for a given variance, whatever the
            // type or star flag.
            return (result * 31) + 19;
        }
        // A star projection contributes 17 in place of the type's hash.
        return (result * 31) + (isStarProjection() ? 17 : getType().hashCode());
    }

    @Override
    public String toString() {
        if (isStarProjection()) {
            return "*";
        }
        if (getVariance() == ProjectionVariance.INVARIANT) {
            return getType().toString();
        }
        // Non-invariant projections print as the variance followed by a space and the type.
        return getVariance() + " " + getType();
    }

}
