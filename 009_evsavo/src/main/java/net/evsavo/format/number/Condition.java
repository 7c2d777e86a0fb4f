/*
 * Parses a comparison made of an operator prefix and a number, then tests doubles against it. The
 * constructor picks an operator code from the first character, may refine it from the second, and
 * parses the rest as the threshold. matches then switches on that stored code, and neither field
 * changes after construction.
 */
package net.evsavo.format.number;

/**
 * A numeric condition such as "&gt;=10" or "&lt;&gt;0".
 */
public class Condition {

  private double threshold;
  
  private int operator;
  
  private static final int OP_EQ = 0;
  private static final int OP_GT = 1;
  private static final int OP_GE = 2;
  private static final int OP_LT = 3;
  private static final int OP_LE = 4;
  private static final int OP_NE = 5;

  public Condition(String condition) {
    // An empty string fails with an index exception, not IllegalArgumentException.
    switch (condition.charAt(0)) {
      case '=':
        operator = OP_EQ;
        break;
      case '>':
        operator = OP_GT;
        break;
      case '<':
        operator = OP_LT;
        break;
      default:
        throw new IllegalArgumentException("Invalid condition.");
    }
    int start;
    // A lone operator such as "<" is rejected here.
    if (condition.length() < 2) {
      throw new IllegalArgumentException("Invalid condition.");
    }
    // Only > and < accept a trailing '=', so ">=10" becomes OP_GE with threshold 10 while "==5"
    // throws.
    if (condition.charAt(1) == '=') {
      switch (operator) {
        case OP_GT:
          operator = OP_GE;
          break;
        case OP_LT:
          operator = OP_LE;
          break;
        default:
          throw new IllegalArgumentException("Invalid condition.");
      }
      start = 2;
    } else if (condition.charAt(1) == '>' && operator == OP_LT) {
      operator = OP_NE;
      start = 2;
    } else {
      start = 1;
    }
    String value = condition.substring(start);
    try {
      threshold = Double.parseDouble(value);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid condition.", e);
    }
  }

  public boolean matches(double value) {
    switch (operator) {
      case OP_EQ:
        // Exact comparison, so "=0.3" does not match 0.1 + 0.2.
        return value == threshold;
      case OP_GE:
        return value >= threshold;
      case OP_GT:
        return value > threshold;
      case OP_LE:
        return value <= threshold;
      case OP_LT:
        return value < threshold;
      case OP_NE:
        return value != threshold;
      default:
        throw new RuntimeException("An internal error lead to an illegal operator for condition.");
    }
  }
}
