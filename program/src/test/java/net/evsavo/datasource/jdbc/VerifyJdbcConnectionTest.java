package net.evsavo.datasource.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VerifyJdbcConnectionTest {

    @Test
    void tellsWhetherTheEmployeesSelectReturnsRows() throws Exception {
        String url = "jdbc:h2:mem:verify;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS Employees(id INT)";
        assertEquals("select returned 0 rows", run(url));
        assertEquals("select returned 1+ rows", run(url + "\\;INSERT INTO Employees VALUES (1)"));
    }

    private static String run(String url) throws Exception {
        String[] keys = {"jdbc.driver", "jdbc.url", "jdbc.user", "jdbc.password"};
        String[] values = {"org.h2.Driver", url, "sa", ""};
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            for (int i = 0; i < keys.length; i++)
                System.setProperty(keys[i], values[i]);
            VerifyJdbcConnection.main(new String[0]);
        } finally {
            System.setOut(out);
            for (String key : keys)
                System.clearProperty(key);
        }
        return buf.toString().trim();
    }
}
