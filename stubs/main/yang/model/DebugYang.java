// Stand-in for the yang engine (served by no registry): debug printing by level.
package yang.model;

public class DebugYang {
	/** Messages with a level up to this are printed. */
	public static int DEBUG_LEVEL = 0;
	public static boolean AUTO_RECORD_MACRO = false;

	public static void println(String message) {
		println(message, 1);
	}

	public static void println(String message, int level) {
		if (level <= DEBUG_LEVEL)
			System.out.println(message);
	}

	public static void printerr(String message) {
		System.err.println(message);
	}
}
