/*
 * Describes a function by its suspend flag, annotations, visibility, parameters and overridden
 * descriptors, and returns a descriptor substituted through a Substitutor.
 */
package types;

import java.util.Collection;
import java.util.List;

import declarations.DeclarationVisibility;
import metadata.AnnotationsHolder;
import substitution.Substitutor;
import typesystem.DescriptorMarker;

public interface FunctionDescriptor extends DescriptorMarker {

    boolean isSuspend();

    AnnotationsHolder getAnnotations();

    DeclarationVisibility getVisibility();

    List getParameters();

    FunctionDescriptor substitute(Substitutor typeSubstitutor);

    Collection getOverriddenDescriptors();
}
