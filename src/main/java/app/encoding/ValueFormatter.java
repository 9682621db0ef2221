/*
 * Declares two ways to render an object: streamed to a Writer, or returned as a String.
 */
package app.encoding;

import java.io.IOException;
import java.io.Writer;

public interface ValueFormatter {
  void writeTo(Object obj, Writer writer) throws IOException;

  String format(Object obj);
}
