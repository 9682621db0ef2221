package app.encoding;

import java.io.IOException;

/**
 * Receives the fields of the object being encoded. Each add returns a context, so calls can be
 * chained.
 */
public interface ObjectEncoderContext {
  /** Add an encoded value to the current object being encoded. */
  ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException;

  /** Add an encoded value to the current object being encoded. */
  ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException;

  /** Add an encoded value to the current object being encoded. */
  ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException;

  /** Add an encoded value to the current object being encoded. */
  ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException;
}
