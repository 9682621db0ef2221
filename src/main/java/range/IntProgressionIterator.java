/*
 * Iterates an int progression that starts at first and moves by step, stopping once the value
 * equal to last has been returned. The constructor decides emptiness from the sign of step, and
 * nextInt uses hasNext together with end to tell the final element from exhaustion.
 */
package range;

import iterators.TransactionAdapter;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends TransactionAdapter {
    private final int step;
    private final int end;
    private boolean hasNext;
    private int next;

    public IntProgressionIterator(final int first, final int last, final int step) {
        this.step = step;
        this.end = last;
        boolean hasMore = true;
        if (step > 0) {
            if (first > last) {
                hasMore = false;
            }
        } else if (first < last) {
            hasMore = false;
        }

        this.hasNext = hasMore;
        // When empty, next is parked on last, so the first nextInt sees value == end with hasNext
        // false and throws.
        this.next = this.hasNext ? first : last;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Reaching end returns it once and clears hasNext; for first 1, last 5, step 2 the calls
        // yield 1, 3, 5.
        if (value == this.end) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }

            this.hasNext = false;
        } else {
            this.next += this.step;
        }

        return value;
    }
}
