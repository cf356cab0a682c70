/*
 * Holds a fixed ten-entry table rising from 0 to 1024 and a tick count.
 */
package unnamed;

final class SineTable {
    final int[] values = new int[]{0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024};
    long ticks;
}
