/*
 * Keeps two 13-slot tables fed by key events: pressed mirrors whether a mapped key is held,
 * latched remembers any press until consumeKey reads it, so short taps between polls are not lost.
 */
package unnamed;

public final class KeyState {
	private static boolean[] pressed;
	private static boolean[] latched;

	static {
		boolean[] states = new boolean[13];
		KeyState.pressed = states;
		states = new boolean[13];
		KeyState.latched = states;
	}

	public static void setKey(boolean down, int gameAction, int keyCode) {
		int index = -1;
		switch(gameAction) {
			case -7:
				index = 6;
				break;
			case -6:
				index = 5;
				break;
			case 1:
				index = 0;
				break;
			case 2:
				index = 3;
				break;
			case 5:
				index = 1;
				break;
			case 6:
				index = 2;
				break;
			case 8:
				index = 4;
				break;
			case 11:
				index = 7;
				break;
		}

		// Checked after the game action, so a matching key code overrides the index chosen above.
		switch(keyCode) {
			case 55:
			case 86:
			case 118:
				index = 9;
				break;
			case 49:
			case 82:
			case 114:
				index = 7;
				break;
			case 57:
			case 78:
			case 110:
				index = 10;
				break;
			case 51:
			case 89:
			case 121:
				index = 8;
				break;
		}

		// Unmapped keys leave index at -1 and change nothing.
		if(index >= 0) {
			KeyState.pressed[index] = down;
			if(down) {
				KeyState.latched[index] = true;
			}
		}
	}

	public static boolean consumeKey(int index, boolean useLatch) {
		if(index <= -1) {
			return false;
		}

		if(index < KeyState.pressed.length && index < KeyState.latched.length) {
			// Parsed as pressed || (latched && useLatch); the latch is cleared whether or not the
			// key counts.
			if(KeyState.pressed[index] || KeyState.latched[index] && useLatch) {
				KeyState.latched[index] = false;
				return true;
			}

			KeyState.latched[index] = false;
			return false;
		}
		return false;
	}

	public static void reset() {
		for(int i = 0; i < 13; ++i) {
			KeyState.pressed[i] = (KeyState.latched[i] = false);
		}
	}
}
