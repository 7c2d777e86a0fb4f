package net.evsavo.util.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MacroEvaluatorTest {

    @Test
    void evaluatesFunctionsAndOperators() throws Exception {
        FunctionInfo info = MacroEvaluator.evaluate("=IF(1==1,1,2)+1", null, null, null, null, 0);
        assertEquals("IF", info.getName());
        assertEquals(2, ((Number) info.getValue()).intValue());
        assertEquals(7, ((Number) MacroEvaluator.evaluate("=SUM(1,2)*2+1", null, null)).intValue());
    }
}
