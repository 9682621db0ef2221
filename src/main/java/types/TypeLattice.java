/*
 * Abstract lattice element exposing join, meet and its Classifier.
 */
package types;

import descriptors.Classifier;

public abstract class TypeLattice {
    public abstract TypeLattice join(TypeLattice other);

    public abstract Classifier getClassifier();

    public abstract TypeLattice meet(TypeLattice other);
}
