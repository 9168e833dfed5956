/**
 * The tutorial of the first level, one step a row. [0] what the step does: bit 0 shows the next
 * message, 1 closes the message, 2 brings the next guest, 3 starts an event, 4 sets the first
 * guest's request, 5 restores the guests' timers. [2] 1 keeps the table selected, [3] guests kept
 * patient (bits 0 to 2), [4] phase, [5] allowed seats, [6] the trigger that ends the step (0 a
 * guest is seated, 1 an order reaches the kitchen or a dish is served, 2 a guest leaves, 3 a
 * seated guest is served, 4 the event is handled, 6 a request, 7 the event key, 8 table key 1),
 * [7] the step's type. The last row matches no trigger.
 */
public final class LevelData2 {
	public static byte[][] levels = {
			{ 5, 0, 0, 0, 0, 0, 0, 0 },
			{ 1, 0, 0, 0, 0, 0, 3, 0 },
			{ 1, 0, 0, 0, 0, 0, 1, 0 },
			{ 1, 0, 0, 0, 0, 0, 1, 0 },
			{ 5, 0, 0, 0, 0, 0, 0, 0 },
			{ 5, 0, 0, 0, 0, 0, 0, 0 },
			{ 2, 0, 0, 0, 0, 0, -1, 0 } };
}
