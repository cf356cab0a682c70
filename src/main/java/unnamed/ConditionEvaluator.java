package unnamed;

/**
 * Evaluates the condition of "if" and runs the assignment of "var".
 * <p>
 * Values: whole numbers, mem[n] (GameScriptScreen.memoryCells), item[n] (count of goods n carried),
 * event[n] (1 when event n has run), money, points, result (GameScriptScreen.branchResult).
 * Expressions join values with +, - and *, and may use parentheses. A condition compares expressions
 * with = (or ==), !=, &gt;, &lt;, &gt;= or &lt;= and joins comparisons with &amp;&amp; and ||; a lone expression holds when it is
 * not 0. An assignment is "target=expression" where the target is mem[n], money, points or result;
 * several are joined by ';'. Spaces are ignored. Examples: "mem[2]==1&amp;&amp;money>=100", "mem[2]=mem[2]+1".
 */
public final class ConditionEvaluator {
	private Config host;
	// Text being read and the read position.
	private String source;
	private int pos;

	public ConditionEvaluator(Config host) {
		this.host = host;
	}

	/**
	 * Precedence from loosest: ||, &&, comparison, + and -, *, unary minus. Operators of one level
	 * work left to right, so "5-2-1" is 2.
	 */
	public final boolean evaluate(String condition) {
		this.begin(condition);
		// Any value other than 0 counts as true, so "mem[1]" holds when the cell is not 0.
		return this.readOr() != 0;
	}

	public final void runAction(String action) {
		this.begin(action);
		// Each pass reads one assignment; an unknown target's value is computed and dropped.
		while (this.pos < this.source.length()) {
			String name = this.readName();
			int index = 0;
			if (this.accept("[")) {
				index = this.readSum();
				this.accept("]");
			}
			// The '=' is optional: "money5" sets money to 5.
			this.accept("=");
			int value = this.readSum();
			GameScriptScreen screen = ((GameMain) this.host).scriptScreen;
			if (name.equals("mem")) {
				// The index is not checked; outside memoryCells it throws
				// ArrayIndexOutOfBoundsException.
				screen.memoryCells[index] = value;
			} else if (name.equals("money")) {
				screen.money = value;
			} else if (name.equals("points")) {
				screen.points = value;
			} else if (name.equals("result")) {
				screen.branchResult = value;
			}
			this.accept(";");
		}
	}

	private void begin(String text) {
		StringBuffer buffer = new StringBuffer();
		// Only ' ' is removed, so tokens can be matched with startsWith; tabs are kept.
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) != ' ') {
				buffer.append(text.charAt(i));
			}
		}
		this.source = buffer.toString();
		this.pos = 0;
	}

	/**
	 * Skips the given token when it comes next.
	 */
	private boolean accept(String token) {
		if (this.source.startsWith(token, this.pos)) {
			this.pos += token.length();
			return true;
		}
		return false;
	}

	private int readOr() {
		int value = this.readAnd();
		while (this.accept("||")) {
			int right = this.readAnd();
			// Both sides are always evaluated, so a bad right side still throws; the result is 0
			// or 1.
			value = value != 0 || right != 0 ? 1 : 0;
		}
		return value;
	}

	private int readAnd() {
		int value = this.readComparison();
		while (this.accept("&&")) {
			int right = this.readComparison();
			value = value != 0 && right != 0 ? 1 : 0;
		}
		return value;
	}

	private int readComparison() {
		int left = this.readSum();
		// Two-character operators are tried first, so ">=" is not read as ">" followed by "=".
		if (this.accept("==")) {
			return left == this.readSum() ? 1 : 0;
		}
		if (this.accept("!=")) {
			return left != this.readSum() ? 1 : 0;
		}
		if (this.accept(">=")) {
			return left >= this.readSum() ? 1 : 0;
		}
		if (this.accept("<=")) {
			return left <= this.readSum() ? 1 : 0;
		}
		if (this.accept(">")) {
			return left > this.readSum() ? 1 : 0;
		}
		if (this.accept("<")) {
			return left < this.readSum() ? 1 : 0;
		}
		// A single '=' is equality here, as in "mem[2]=1".
		if (this.accept("=")) {
			return left == this.readSum() ? 1 : 0;
		}
		// Without a comparison, the sum itself is the result.
		return left;
	}

	private int readSum() {
		int value = this.readProduct();
		while (true) {
			if (this.accept("+")) {
				value += this.readProduct();
			} else if (this.accept("-")) {
				value -= this.readProduct();
			} else {
				return value;
			}
		}
	}

	private int readProduct() {
		int value = this.readValue();
		while (this.accept("*")) {
			// int arithmetic wraps on overflow without an error.
			value *= this.readValue();
		}
		return value;
	}

	private int readValue() {
		if (this.accept("-")) {
			return -this.readValue();
		}
		if (this.accept("(")) {
			// A parenthesised part may hold comparisons, which give 0 or 1: "(mem[1]>2)*10" is 10
			// or 0.
			int value = this.readOr();
			this.accept(")");
			return value;
		}
		// At the end of the text this throws StringIndexOutOfBoundsException, as after "1+".
		char c = this.source.charAt(this.pos);
		if (c >= '0' && c <= '9') {
			int start = this.pos;
			while (this.pos < this.source.length() && this.source.charAt(this.pos) >= '0'
					&& this.source.charAt(this.pos) <= '9') {
				this.pos++;
			}
			// A number too large for int throws NumberFormatException.
			return Integer.parseInt(this.source.substring(start, this.pos));
		}
		String name = this.readName();
		int index = 0;
		if (this.accept("[")) {
			index = this.readSum();
			this.accept("]");
		}
		GameScriptScreen screen = ((GameMain) this.host).scriptScreen;
		if (name.equals("mem")) {
			return screen.memoryCells[index];
		}
		if (name.equals("item")) {
			// Goods not carried count as 0.
			return GameData.hasGoods(index, 1) ? GameData.getItem(index).count : 0;
		}
		if (name.equals("event")) {
			return GameData.isEventEnabled(index) ? 1 : 0;
		}
		if (name.equals("money")) {
			return screen.money;
		}
		if (name.equals("points")) {
			return screen.points;
		}
		if (name.equals("result")) {
			return screen.branchResult;
		}
		// Unknown names, and an empty name where a value is expected, throw.
		throw new IllegalArgumentException(name);
	}

	private String readName() {
		int start = this.pos;
		while (this.pos < this.source.length()) {
			char c = this.source.charAt(this.pos);
			// Names are letters only; digits and '_' end them.
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
				break;
			}
			this.pos++;
		}
		return this.source.substring(start, this.pos);
	}
}
