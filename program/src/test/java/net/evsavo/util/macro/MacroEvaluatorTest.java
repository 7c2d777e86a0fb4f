package net.evsavo.util.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

class MacroEvaluatorTest {

    @Test
    void evaluatesFunctionsAndOperators() throws Exception {
        FunctionInfo info = MacroEvaluator.evaluate("=IF(1==1,1,2)+1", null, null, null, null, 0);
        assertEquals("IF", info.getName());
        assertEquals(2, ((Number) info.getValue()).intValue());
        assertEquals(7, ((Number) MacroEvaluator.evaluate("=SUM(1,2)*2+1", null, null)).intValue());
    }

    @Test
    void datesAreExactAndMidFromStartZeroIsNotAvailable() throws Exception {
        Date day = (Date) MacroEvaluator.evaluate("=DATE(2020,1,1)", null, null);
        Date later = (Date) MacroEvaluator.evaluate("=DATE(2020,1,1)+0.7", null, null);
        Date earlier = (Date) MacroEvaluator.evaluate("=DATE(2020,1,1)-0.7", null, null);
        assertEquals(0, day.getTime() % 1000);
        assertEquals(60480000L, later.getTime() - day.getTime());
        assertEquals(60480000L, day.getTime() - earlier.getTime());
        assertEquals("#N/A", MacroEvaluator.evaluate("=MID(\"Hello\",0,10)", null, null));
    }
}
