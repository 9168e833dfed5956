// Fixed-size int array as circular queue (for key events)
public final class IntQueue {
    // Format: [0]=front index, [1]=element count, [2..]=data
    public static int[] createBuffer(int capacity) {
        // Capacity 0 or below gives null. Otherwise two header slots come before the data, so
        // capacity 4 gives length 6.
        int[] buffer = null;
        if (capacity > 0) {
            buffer = new int[capacity + 2];
        }
        return buffer;
    }

    public static int peek(int[] queue) {
        int value;
        // -1 signals an empty queue, so a stored -1 cannot be told apart from empty.
        if (queue[1] == 0) {
            value = -1;
        } else {
            value = queue[queue[0] + 2];
        }
        return value;
    }

    public static int poll(int[] queue) {
        int value;
        if ((value = peek(queue)) != -1) {
            queue[0]++;
            // Wraps past the last data slot: with capacity 4, front 3 advances to 0.
            if (queue[0] == queue.length - 2) {
                queue[0] = 0;
            }
            queue[1]--;
        }
        return value;
    }

    public static void offer(int[] queue, int value) {
        int count;
        // A full queue drops the value. The write slot is (front plus count) mod capacity: front
        // 3, count 2, capacity 4 gives data slot 1, array index 3.
        if ((count = queue[1]) < queue.length - 2) {
            queue[(queue[0] + count) % (queue.length - 2) + 2] = value;
            queue[1]++;
        }
    }

    public static void clear(int[] queue) {
        queue[0] = 0;
        queue[1] = 0;
    }
}
