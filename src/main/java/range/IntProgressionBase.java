/*
 * Abstract subtype of RangeBase that adds no members of its own.
 */
package range;

public abstract class IntProgressionBase extends RangeBase {
}
