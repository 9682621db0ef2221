/*
 * Describes one named field for encoding, with optional annotations stored by annotation type.
 * Instances come from of, with no properties, or from Builder, and are read-only afterwards.
 * Equality and hash use both the name and the property map, so the same name with different
 * annotations gives different descriptors.
 */
package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {

  private final String name;
  private final Map properties;

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public static FieldDescriptor of(String name) {
    return new FieldDescriptor(name, Collections.emptyMap());
  }

  public String getName() {
    return name;
  }

  /**
   * Returns null when no annotation of that type was added.
   */
  public Annotation getProperty(Class annotationType) {
    return (Annotation) properties.get(annotationType);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FieldDescriptor)) {
      return false;
    }
    final FieldDescriptor that = (FieldDescriptor) o;

    return this.name.equals(that.name) && this.properties.equals(that.properties);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + properties.hashCode();
  }

  @Override
  public String toString() {
    return "FieldDescriptor{"
        + "name="
        + name
        + ", properties="
        + properties.values()
        + "}";
  }

  private FieldDescriptor(String name, Map properties) {
    this.name = name;
    this.properties = properties;
  }

  public static final class Builder {

    private final String name;
    private Map properties = null;

    Builder(String name) {
      this.name = name;
    }

    /**
     * Copies into an unmodifiable map, so adding to the builder later does not change descriptors
     * already built; with no properties the map is empty.
     */
    public FieldDescriptor build() {
      return new FieldDescriptor(
          name,
          properties == null
              ? Collections.emptyMap()
              : Collections.unmodifiableMap(new HashMap(properties)));
    }

    public Builder addProperty(Annotation annotation) {
      if (properties == null) {
        properties = new HashMap();
      }
      // Keyed by annotationType(), so a second annotation of the same type replaces the first.
      properties.put(annotation.annotationType(), annotation);
      return this;
    }
  }
}
