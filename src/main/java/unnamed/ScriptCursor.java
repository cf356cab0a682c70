package unnamed;

/**
 * A list of script commands. GameScriptScreen uses it as its command queue (push at the end,
 * pop from the front); ScriptRunner steps through it as an actor's route, looping with index.
 */
public final class ScriptCursor {
	public ScriptCode stack;
	// Next command of a route.
	public int index;

	/**
	 * Starts empty with room for capacity commands and grows as needed.
	 */
	public ScriptCursor(int capacity) {
		this.stack = new ScriptCode(new Object[capacity], 0);
	}

	public ScriptCursor(Object[] commands) {
		// Uses the given array as it is, with every entry counted.
		this.stack = new ScriptCode(commands, commands.length);
	}

	public final void push(Object command) {
		this.stack.push(command);
	}

	/**
	 * Removes and returns the first command, or null when there is none.
	 */
	public final Object pop() {
		Object first = this.peek();
		if (first != null) {
			this.stack.size--;
			// Moves the rest one place to the front. The freed last slot is nulled so that no
			// stale reference stays in it.
			System.arraycopy(this.stack.commands, 1, this.stack.commands, 0, this.stack.size);
			this.stack.commands[this.stack.size] = null;
		}
		return first;
	}

	/**
	 * Returns the first command without removing it, or null when there is none.
	 */
	public final Object peek() {
		if (this.stack.size > 0) {
			return this.stack.commands[0];
		}
		return null;
	}

	public final void clear() {
		for (int i = 0; i < this.stack.size; ++i) {
			this.stack.commands[i] = null;
		}
		this.stack.size = 0;
		// Also sends a route back to its first command.
		this.index = 0;
	}
}
