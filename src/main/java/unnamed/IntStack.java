/*
 * Growable int array used as a stack that also allows removal at any position; size counts the
 * live entries at the front of items.
 */
package unnamed;

public final class IntStack {
    int size;
    private int initialCapacity;
    int[] items;

    public IntStack(int capacity) {
        initialCapacity = capacity;
        allocate();
    }

    private void allocate() {
        items = new int[initialCapacity];
    }

    public final void add(int value) {
        int newSize = size + 1;
        int capacity = this.items.length;
        // Grows by half plus one: capacity 4 becomes 7 and capacity 0 becomes 1.
        if (newSize > capacity) {
            int[] temp = this.items;
            int newCapacity = capacity * 3 / 2 + 1;
            if (newCapacity < newSize) {
                newCapacity = newSize;
            }
            this.items = new int[newCapacity];
            System.arraycopy(temp, 0, this.items, 0, temp.length);
        }
        this.items[size++] = value;
    }

    public final void removeAt(int index) {
        if (index > size - 1) {
            return;
        } else if (index < 0) {
            return;
        }
        // Shifts later entries down one slot and zeroes the freed tail slot; out-of-range indexes
        // are ignored.
        for (; index < size - 1; index++) {
            items[index] = items[index + 1];
        }
        items[size - 1] = 0;
        size--;
    }

    public final int pop() {
        if (size > 0) {
            return items[--size];
        }
        // An empty stack returns 0, which cannot be told apart from a stored 0.
        return 0;
    }

    public final int peek() {
        if (size > 0) {
            return items[size - 1];
        }
        return 0;
    }

    public final void clear() {
        size = 0;
        // Drops any grown array and starts again at the constructor's capacity.
        items = null;
        allocate();
    }
}
