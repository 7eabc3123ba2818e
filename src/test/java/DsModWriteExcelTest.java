import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The module's jobs through DsModWriteExcel.execute, on requests read as the stand-in start reads them.
 */
class DsModWriteExcelTest {

    private static final String URL = "jdbc:h2:mem:dsm;DB_CLOSE_DELAY=-1";
    private static Connection con;

    @TempDir
    Path dir;

    @BeforeAll
    static void createData() throws Exception {
        con = DriverManager.getConnection(URL);
        con.createStatement().execute("CREATE TABLE orders(id INT, region VARCHAR(10), note VARCHAR(20), d DATE, ts TIMESTAMP, amount INT);"
                + "INSERT INTO orders VALUES (1, 'north', 'a<b', DATE '2024-03-01', TIMESTAMP '2024-03-01 06:00:00', 12),"
                + " (2, 'south', 's1', DATE '2024-03-02', TIMESTAMP '2024-03-02 18:30:00', 7),"
                + " (3, 'north', 'x', DATE '2024-03-05', TIMESTAMP '2024-03-05 10:00:00', 1000);"
                + "CREATE TABLE log(no INT AUTO_INCREMENT PRIMARY KEY, point VARCHAR(20), it INT)");
    }

    @AfterAll
    static void dropData() throws Exception {
        con.close();
    }

    @BeforeEach
    void settings() throws Exception {
        con.createStatement().execute("DELETE FROM log");
        System.setProperty("dsproxy.config", Files.writeString(dir.resolve("dsproxy.properties"), "1.url=" + URL + "\n").toString());
        Files.createDirectories(dir.resolve("out"));
    }

    /**
     * A Run request on database 1 with FileDirectory set to the test's folder, plus the given lines.
     */
    private datasqillTransformationRequest request(String... lines) throws Exception {
        List<String> all = new ArrayList<>(List.of("command = Run", "requestId = 5", "sourceServerId = 1",
                "executingHostId = 2", "variable FileDirectory = " + dir));
        all.addAll(Arrays.asList(lines));
        return datasqillProgramStart.readRequest(Files.write(dir.resolve("request.txt"), all));
    }

    private static datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception {
        return new DsModWriteExcel().execute(request);
    }

    private static String log() throws Exception {
        StringBuilder log = new StringBuilder();
        try (ResultSet rs = con.createStatement().executeQuery("SELECT point, it FROM log ORDER BY no")) {
            while (rs.next()) {
                log.append(rs.getString(1)).append(' ').append(rs.getInt(2)).append(';');
            }
        }
        return log.toString();
    }

    @Test
    void runWithoutTemplate() throws Exception {
        Files.createDirectories(dir.resolve("files/out"));
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        datasqillTransformationAnswer answer;
        try {
            answer = execute(request("variable FileDirectory = ${home_directory}/files", "target = 7|out|report.xlsx",
                    "action = SELECT id, note FROM orders ORDER BY id ; ",
                    "trigger After Iteration = INSERT INTO log(point, it) VALUES ('after', ${iteration})"));
        } finally {
            System.setProperty("user.home", home);
        }

        assertEquals(0, answer.getErrorCode(), answer.getErrorMessage());
        assertEquals(3, answer.getRowsProcessed());
        assertTrue(answer.toString().contains("convert_duration = "), answer.toString());
        assertTrue(answer.toString().contains("iterations = 1 "), answer.toString());
        Path out = dir.resolve("files/out/report.xlsx");
        assertTrue(XlsxFiles.entry(out, "xl/workbook.xml").contains("<sheet name=\"Tabelle1\""));
        assertTrue(XlsxFiles.entry(out, "xl/worksheets/sheet1.xml").contains("<t>a&lt;b</t>"));
        assertEquals("after 1;", log());
    }

    @Test
    void runWithTemplate() throws Exception {
        Path template = XlsxFiles.template(dir.resolve("tpl/template.xlsx"), "Orders");
        datasqillTransformationAnswer answer = execute(request("source = 7|tpl|template.xlsx", "target = 7|out|filled.xlsx",
                "attribute Excel Sheet = Data", "action = SELECT note AS name, amount FROM orders ORDER BY id"));

        assertEquals(0, answer.getErrorCode(), answer.getErrorMessage());
        Path out = dir.resolve("out/filled.xlsx");
        String sheet = XlsxFiles.entry(out, "xl/worksheets/sheet1.xml");
        assertTrue(sheet.contains("<t>s1</t></is></c><c r=\"B3\"   t=\"n\"><v>7</v>"), sheet);
        assertEquals(XlsxFiles.entry(template, "xl/worksheets/sheet2.xml"), XlsxFiles.entry(out, "xl/worksheets/sheet2.xml"));
    }

    @Test
    void runWithLoopQuery() throws Exception {
        XlsxFiles.template(dir.resolve("tpl/t_north.xlsx"), "Region ${region} from ${first_day}");
        XlsxFiles.template(dir.resolve("tpl/t_south.xlsx"), "South ${region}");
        datasqillTransformationAnswer answer = execute(request("source = 7|tpl|t_${region}.xlsx", "target = 7|out|r_${region}.xlsx",
                "attribute Excel Sheet = Data",
                "attribute Loop Query = SELECT region, MIN(id) AS min_id, MIN(d) AS first_day, MIN(ts) AS first_ts"
                + " FROM orders GROUP BY region ORDER BY region;",
                "action = SELECT note AS name, amount FROM orders WHERE region = ${string:region} AND id >= ${number:min_id}"
                + " AND d >= ${date:first_day} AND ts >= ${timestamp:first_ts} ORDER BY id",
                "trigger After Database Open = INSERT INTO log(point, it) VALUES ('open', 0)",
                "trigger Before Loop = INSERT INTO log(point, it) VALUES ('loop', 0)",
                "trigger Before Iteration = INSERT INTO log(point, it) VALUES ('before', ${iteration})",
                "trigger After Iteration = INSERT INTO log(point, it) VALUES ('after', ${iteration})",
                "trigger After Loop = INSERT INTO log(point, it) VALUES ('end', ${iteration})"));

        assertEquals(0, answer.getErrorCode(), answer.getErrorMessage());
        assertEquals(3, answer.getRowsProcessed());
        assertTrue(answer.toString().contains("iterations = 2 "), answer.toString());
        String north = XlsxFiles.entry(dir.resolve("out/r_north.xlsx"), "xl/worksheets/sheet1.xml");
        assertTrue(north.contains("<t>Region north from 2024-03-01</t>"), north);
        assertTrue(north.contains("<t>a&lt;b</t>") && north.contains("<t>x</t>") && !north.contains("<t>s1</t>"), north);
        String south = XlsxFiles.entry(dir.resolve("out/r_south.xlsx"), "xl/worksheets/sheet1.xml");
        assertTrue(south.contains("<t>South south</t>") && south.contains("<t>s1</t>") && !south.contains("<t>x</t>"), south);
        assertEquals("open 0;loop 0;before 1;after 1;before 2;after 2;end 2;", log());
    }

    @Test
    void loopValuesThatAreNullOrHoldQuotes() throws Exception {
        XlsxFiles.template(dir.resolve("tpl/t.xlsx"), "Label ${label}");
        datasqillTransformationAnswer answer = execute(request("source = 7|tpl|t.xlsx", "target = 7|out|q_${region}.xlsx",
                "attribute Excel Sheet = Data",
                "attribute Loop Query = SELECT 'north' AS region, 'it''s' AS label, DATE '2024-03-01' AS first_day"
                + " UNION ALL SELECT NULL, NULL, NULL",
                "action = SELECT ${string:label} AS name, amount FROM orders WHERE region = ${string:region}"
                + " AND d >= ${date:first_day} ORDER BY id"));

        assertEquals(0, answer.getErrorCode(), answer.getErrorMessage());
        assertEquals(2, answer.getRowsProcessed());
        String north = XlsxFiles.entry(dir.resolve("out/q_north.xlsx"), "xl/worksheets/sheet1.xml");
        assertTrue(north.contains("<t>Label it&apos;s</t>") && north.contains("<t>it&apos;s</t>"), north);
        String none = XlsxFiles.entry(dir.resolve("out/q_NULL.xlsx"), "xl/worksheets/sheet1.xml");
        assertTrue(none.contains("<t>Label </t>") && !none.contains("<t>it&apos;s</t>"), none);
    }

    @Test
    void runOptions() throws Exception {
        Path stray = Files.writeString(dir.resolve("out/stray.txt"), "old");
        execute(request("target = 7|out|a.xlsx", "attribute Empty Directory = Y", "action = SELECT id FROM orders"));
        assertFalse(Files.exists(stray));
        assertTrue(Files.exists(dir.resolve("out/a.xlsx")));

        datasqillTransformationAnswer empty = execute(request("target = 7|out|empty.xlsx", "attribute Suppress Empty Sheet = Y",
                "action = SELECT id FROM orders WHERE id < 0"));
        assertEquals(0, empty.getErrorCode(), empty.getErrorMessage());
        assertFalse(Files.exists(dir.resolve("out/empty.xlsx")));

        Path target = XlsxFiles.template(dir.resolve("out/target.xlsx"), "old");
        String notes = XlsxFiles.entry(target, "xl/worksheets/sheet2.xml");
        datasqillTransformationAnswer exchanged = execute(request("target = 7|out|target.xlsx", "attribute Exchange Sheet = Y",
                "attribute Excel Sheet = Data", "action = SELECT note FROM orders ORDER BY id"));
        assertEquals(0, exchanged.getErrorCode(), exchanged.getErrorMessage());
        assertTrue(XlsxFiles.entry(target, "xl/worksheets/sheet1.xml").contains("<t>s1</t>"));
        assertEquals(notes, XlsxFiles.entry(target, "xl/worksheets/sheet2.xml"));
    }

    @Test
    void validate() throws Exception {
        datasqillTransformationAnswer missing = execute(request("command = Validate", "target = 7|nowhere|r.xlsx",
                "action = SELECT id FROM orders"));
        assertEquals(-104, missing.getErrorCode());
        assertTrue(missing.getErrorMessage().contains(dir.resolve("nowhere").toString()), missing.getErrorMessage());

        datasqillTransformationAnswer valid = execute(request("command = Validate", "target = 7|out|r_${region}.xlsx",
                "attribute Loop Query = SELECT region, MIN(d) AS first_day FROM orders GROUP BY region",
                "action = SELECT id FROM orders o JOIN log l ON l.it = o.id WHERE region = ${region} AND d > ${date:first_day}"));
        assertEquals(0, valid.getErrorCode(), valid.getErrorMessage());
        assertEquals("/* Effective Loop Query */\r\nSELECT region, MIN(d) AS first_day FROM orders GROUP BY region\r\n"
                + "/* Effective Main Query */\r\nSELECT id FROM orders o JOIN log l ON l.it = o.id WHERE region = NULL"
                + " AND d > DATE '1900-01-01'", valid.getResultingStatement());
        assertEquals(List.of("orders", "orders", "log"), valid.getDependencies());

        datasqillTransformationAnswer invalid = execute(request("command = Validate", "target = 7|out|bad.xlsx",
                "action = SELECT nope FROM orders"));
        assertTrue(invalid.getErrorCode() < 0);
        assertTrue(invalid.getErrorMessage().contains("NOPE"), invalid.getErrorMessage());
        try (var files = Files.list(dir.resolve("out"))) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void errorAnswers() throws Exception {
        assertEquals(-108, execute(request("source = 7|tpl|a.xlsx", "source = 7|tpl|b.xlsx", "target = 7|out|r.xlsx",
                "action = SELECT 1")).getErrorCode());
        assertEquals(-1, execute(request("target = 8|out|r.xlsx", "action = SELECT 1")).getErrorCode());

        datasqillTransformationRequest noSource = request("target = 7|out|r.xlsx", "action = SELECT 1");
        noSource.getAction().setSourceServerId(null);
        datasqillTransformationAnswer none = execute(noSource);
        assertEquals(-2, none.getErrorCode());
        assertEquals("Sources databases missing", none.getErrorMessage());
        datasqillTransformationAnswer several = execute(request("sourceServerId = -1", "target = 7|out|r.xlsx", "action = SELECT 1"));
        assertEquals(-2, several.getErrorCode());
        assertEquals("Sources in different databases are not supported", several.getErrorMessage());

        XlsxFiles.template(dir.resolve("tpl/template.xlsx"), "x");
        datasqillTransformationAnswer noSheet = execute(request("source = 7|tpl|template.xlsx", "target = 7|out|r.xlsx",
                "action = SELECT 1"));
        assertEquals(-104, noSheet.getErrorCode());
        assertTrue(noSheet.getErrorMessage().startsWith("Error during Excel generation: Sheet \"Tabelle1\" not found"), noSheet.getErrorMessage());

        datasqillTransformationAnswer emptyLoop = execute(request("target = 7|out|r.xlsx", "attribute Error if Loop Query empty = Y",
                "attribute Loop Query = SELECT id FROM orders WHERE id < 0", "action = SELECT 1"));
        assertEquals(-119, emptyLoop.getErrorCode());
    }
}
