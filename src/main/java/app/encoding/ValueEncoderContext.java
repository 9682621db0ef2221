package app.encoding;

import java.io.IOException;

/**
 * Receives values added as strings or booleans.
 */
public interface ValueEncoderContext {
  /** Add an encoded value to the context. */
  ValueEncoderContext add(String value) throws IOException;

  /** Add an encoded value to the context. */
  ValueEncoderContext add(boolean value) throws IOException;
}
