package unnamed;

/**
 * The commands held by a ScriptCursor (each a String[] of command name and arguments).
 */
public final class ScriptCode {
	public Object[] commands;
	// Number of commands held.
	public int size;

	public ScriptCode(Object[] commands, int size) {
		this.commands = commands;
		this.size = size;
	}

	/**
	 * Appends a command, growing the array when it is full.
	 */
	public final void push(Object command) {
		if (this.size >= this.commands.length) {
			// Grows by half plus one, so even a zero-length array grows: 0 becomes 1, 4 becomes 7.
			Object[] grown = new Object[this.commands.length * 3 / 2 + 1];
			System.arraycopy(this.commands, 0, grown, 0, this.size);
			this.commands = grown;
		}
		this.commands[this.size++] = command;
	}
}
