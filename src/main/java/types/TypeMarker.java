/*
 * Marker interface extending BaseTypeMarker with no members of its own.
 */
package types;

import typesystem.BaseTypeMarker;

public interface TypeMarker extends BaseTypeMarker {
}
