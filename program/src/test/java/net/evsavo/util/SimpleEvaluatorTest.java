package net.evsavo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SimpleEvaluatorTest {

    @Test
    void evaluatesWithUnaryMinusAndErrorValues() {
        assertTrue(SimpleEvaluator.evaluateBoolean("3 * -2 < 5 - -3", null));
        assertFalse(SimpleEvaluator.evaluateBoolean("sum(2, 3, 1.5) > 6.5", null));
        assertEquals(SimpleEvaluator.DIV_0, SimpleEvaluator.evaluate("1/0", null));
        assertEquals(SimpleEvaluator.WRONG_TYPE, SimpleEvaluator.evaluate("", null));
        assertThrows(IllegalArgumentException.class, () -> SimpleEvaluator.evaluateBoolean("1 + 2", null));
    }

    /** A looser, a tighter and a middle operator; boolean literals; modulo by zero; mixed != and sum. */
    @Test
    void groupsByPrecedenceAndGivesErrorValuesForMixedOperands() {
        assertTrue(SimpleEvaluator.evaluateBoolean("1 < 2 * 3 + 4", null));
        assertTrue(SimpleEvaluator.evaluateBoolean("true=true", null));
        assertEquals(SimpleEvaluator.DIV_0, SimpleEvaluator.evaluate("7 % 0", null));
        assertTrue(SimpleEvaluator.evaluateBoolean("true != 1", null));
        assertEquals(3L, SimpleEvaluator.evaluate("sum(1, \"a\", 2)", null));
    }

    /** A name whose lookup is empty counts as 0, and a minus after it subtracts. */
    @Test
    void subtractsFromAnEmptyName() {
        assertEquals(-2L, SimpleEvaluator.evaluate("a1 - 2", name -> new Object[] { null }));
    }
}
