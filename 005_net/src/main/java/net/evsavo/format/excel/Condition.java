package net.evsavo.format.excel;

public class Condition {
	/**
	 * Operator for this condition: 0 equal, 1 greater, 2 greater or equal,
	 * 3 less, 4 less or equal, 5 not equal.
	 */
	private int operator;

	/**
	 * Value of this condition.
	 */
	private double value;

	/**
	 * Constructs a condition from its text, an operator followed by a number.
	 * 
	 * @param condition The string defining the condition.
	 * @throws IllegalArgumentException Thrown if the given condition is not valid.
	 */
	public Condition(String condition) {
		// Parse the operator.
		switch (condition.charAt(0)) {
			case '<':
				operator = 3;
				break;
			case '>':
				operator = 1;
				break;
			case '=':
				operator = 0;
				break;
			default:
				throw new IllegalArgumentException("Invalid condition.");
		}
		
		// index marks where the number starts: 1 after a one-symbol operator, 2 after a two-symbol
		// one, e.g. "<=5" gives operator 4 and parses "5".
		int index = 1;
		if (condition.length() < 2) {
			throw new IllegalArgumentException("Invalid condition.");
		}
		if (condition.charAt(1) == '=') {
			switch (operator) {
				case 3:
					operator = 4;
					index++;
					break;
				case 1:
					operator = 2;
					index++;
					break;
				// Only "<=" and ">=" pass; "==" ends up here and is rejected.
				default:
					throw new IllegalArgumentException("Invalid condition.");
			}
		} else if (condition.charAt(1) == '>') {
			// "<>" is not equal
			if (operator == 3) {
				operator = 5;
				index++;
			}
		}
		
		String ds = condition.substring(index);
		try {
			// Any text left after the operator must parse whole, so ">>3" leaves ">3" and is
			// rethrown as IllegalArgumentException.
			value = Double.parseDouble(ds);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid condition.", e);
		}
	}
	
	/**
	 * Checks whether the given value satisfies the condition.
	 * 
	 * @param value Value to be tested.
	 * @return Whether the value satisfies the condition.
	 */
	public boolean test(double value) {
		switch (operator) {
			case 0:
				// Exact double equality, so 0.1+0.2 does not match "=0.3".
				return value == this.value;
			case 2:
				return value >= this.value;
			case 1:
				return value > this.value;
			case 4:
				return value <= this.value;
			case 3:
				return value < this.value;
			case 5:
				return value != this.value;
		default:
			throw new RuntimeException("An internal error lead to an illegal operator for condition.");
		}
	}
}
