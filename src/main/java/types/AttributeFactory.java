/*
 * Builds an AttributeSet from an annotation group, a function descriptor and a type element, with
 * a helper that nulls out arguments selected by a bit mask.
 */
package types;

import annotations.AnnotationGroup;
import declarations.Identified;

public interface AttributeFactory {

    AttributeSet createAttributes(AnnotationGroup typeSection, FunctionDescriptor functionDescriptor, Identified typeElement);

    abstract class Defaults {
        // Passes null for each parameter whose bit is set in the mask.
        public static AttributeSet createAttributes(AttributeFactory factory, AnnotationGroup typeSection,
                FunctionDescriptor functionDescriptor, Identified typeElement, int mask, Object superCall) {
            // Any non-null superCall is rejected, so the helper only handles direct calls.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toAttributes");
            }
            // Bit 2 clears functionDescriptor and bit 4 clears typeElement, while typeSection is
            // always passed; mask 6 passes both as null.
            return factory.createAttributes(typeSection, (mask & 2) != 0 ? null : functionDescriptor,
                    (mask & 4) != 0 ? null : typeElement);
        }
    }
}
