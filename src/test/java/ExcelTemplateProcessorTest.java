import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The .xlsx jobs of ExcelTemplateProcessor, through fillAndWriteXlsx and main.
 */
class ExcelTemplateProcessorTest {

    private static final String URL = "jdbc:h2:mem:etp;DB_CLOSE_DELAY=-1";
    private static Connection con;

    @TempDir
    Path dir;

    @BeforeAll
    static void createData() throws Exception {
        con = DriverManager.getConnection(URL);
        con.createStatement().execute("CREATE TABLE items(name VARCHAR(20), amount INT);"
                + "INSERT INTO items VALUES ('apple', 3), ('pear', 5)");
    }

    @AfterAll
    static void dropData() throws Exception {
        con.close();
    }

    private static ResultSet query(String sql) throws Exception {
        return con.createStatement().executeQuery(sql);
    }

    @Test
    void noTemplateWritesHeaderAndTypedRows() throws Exception {
        Path out = dir.resolve("out.xlsx");
        int rows = ExcelTemplateProcessor.fillAndWriteXlsx(null, out.toString(), "List", query(
                "SELECT 42 AS n, 'a<&>b' AS t, DATE '2024-03-01' AS d, TIMESTAMP '2024-03-01 06:00:00' AS ts,"
                + " CAST(NULL AS VARCHAR) AS z"), Map.of(), false, false);

        assertEquals(1, rows);
        String sheet = XlsxFiles.entry(out, "xl/worksheets/sheet1.xml");
        assertTrue(sheet.contains("<row r=\"1\"><c r=\"A1\" t=\"inlineStr\"><is><t>N</t></is></c>"), sheet);
        assertTrue(sheet.contains("<c r=\"A2\"  t=\"n\"><v>42</v></c>"), sheet);
        assertTrue(sheet.contains("<c r=\"B2\"  t=\"inlineStr\"><is><t>a&lt;&amp;&gt;b</t></is></c>"), sheet);
        assertTrue(sheet.contains("<c r=\"C2\" s=\"1\"  t=\"n\"><v>45352.0</v></c>"), sheet);
        assertTrue(sheet.contains("<c r=\"D2\" s=\"2\"  t=\"n\"><v>45352.25</v></c>"), sheet);
        assertTrue(sheet.contains("<c r=\"E2\" ></c>"), sheet);
        assertFalse(sheet.contains("${"), sheet);
        assertTrue(XlsxFiles.entry(out, "xl/workbook.xml").contains("<sheet name=\"List\""));
        assertTrue(XlsxFiles.entry(out, "xl/styles.xml").contains("numFmtId=\"22\""));
    }

    @Test
    void noTemplateNamesColumnsPastZ() throws Exception {
        StringBuilder sql = new StringBuilder("SELECT 0 AS c0");
        for (int i = 1; i < 28; i++) {
            sql.append(", ").append(i).append(" AS c").append(i);
        }
        Path out = dir.resolve("wide.xlsx");
        ExcelTemplateProcessor.fillAndWriteXlsx(null, out.toString(), "Wide", query(sql.toString()), Map.of(), false, false);

        String sheet = XlsxFiles.entry(out, "xl/worksheets/sheet1.xml");
        assertTrue(sheet.contains("<c r=\"Z2\"  t=\"n\"><v>25</v></c><c r=\"AA2\"  t=\"n\"><v>26</v></c><c r=\"AB2\"  t=\"n\"><v>27</v></c>"), sheet);
    }

    @Test
    void templateWithSharedStringsIsFilled() throws Exception {
        Path template = XlsxFiles.template(dir.resolve("template.xlsx"), "Made by ${Author}");
        Path out = dir.resolve("filled.xlsx");
        int rows = ExcelTemplateProcessor.fillAndWriteXlsx(template.toString(), out.toString(), "Data",
                query("SELECT name, amount FROM items ORDER BY name"), Map.of("author", "Ann"), false, false);

        assertEquals(2, rows);
        String sheet = XlsxFiles.entry(out, "xl/worksheets/sheet1.xml");
        assertTrue(sheet.contains("<c r=\"A1\"  t=\"inlineStr\"><is><t>Made by Ann</t></is></c>"), sheet);
        assertTrue(sheet.contains("<row r=\"2\"><c r=\"A2\"   t=\"inlineStr\"><is><t>apple</t></is></c><c r=\"B2\"   t=\"n\"><v>3</v></c></row>"), sheet);
        assertTrue(sheet.contains("<row r=\"3\"><c r=\"A3\"   t=\"inlineStr\"><is><t>pear</t></is></c><c r=\"B3\"   t=\"n\"><v>5</v></c></row>"), sheet);
        assertTrue(sheet.contains("<row r=\"4\"><c r=\"A4\" t=\"s\"><v>3</v></c></row>"), sheet);
        assertEquals(XlsxFiles.entry(template, "xl/worksheets/sheet2.xml"), XlsxFiles.entry(out, "xl/worksheets/sheet2.xml"));
        assertTrue(XlsxFiles.entry(out, "xl/workbook.xml").contains("<calcPr calcId=\"191029\" fullCalcOnLoad=\"1\"/>"));
    }

    @Test
    void exchangeSheetKeepsTheTargetsOtherSheets() throws Exception {
        Path target = XlsxFiles.template(dir.resolve("target.xlsx"), "old");
        String notes = XlsxFiles.entry(target, "xl/worksheets/sheet2.xml");
        ExcelTemplateProcessor.fillAndWriteXlsx(null, target.toString(), "data",
                query("SELECT name FROM items ORDER BY name"), Map.of(), true, false);

        String sheet = XlsxFiles.entry(target, "xl/worksheets/sheet1.xml");
        assertTrue(sheet.contains("<c r=\"A3\"  t=\"inlineStr\"><is><t>pear</t></is></c>"), sheet);
        assertFalse(sheet.contains("<v>0</v>"), sheet);
        assertEquals(notes, XlsxFiles.entry(target, "xl/worksheets/sheet2.xml"));
        assertFalse(Files.exists(dir.resolve("target.xlsx.temp")));

        // the template's sheet relations go with the sheet to the part that holds it in the target
        String links = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId1\" Type=\"hyperlink\" Target=\"http://localhost/\" TargetMode=\"External\"/></Relationships>";
        String otherLinks = links.replace("localhost", "localhost/other");
        Path template = XlsxFiles.template(dir.resolve("template.xlsx"), "x", "xl/worksheets/_rels/sheet1.xml.rels", links);
        Path swapped = XlsxFiles.template(dir.resolve("swapped.xlsx"), "old", "xl/worksheets/_rels/sheet1.xml.rels", otherLinks,
                "xl/_rels/workbook.xml.rels", XlsxFiles.entry(target, "xl/_rels/workbook.xml.rels")
                        .replace("sheet1.xml", "sheetA.xml").replace("sheet2.xml", "sheet1.xml").replace("sheetA.xml", "sheet2.xml"));
        ExcelTemplateProcessor.fillAndWriteXlsx(template.toString(), swapped.toString(), "Data",
                query("SELECT name, amount FROM items ORDER BY name"), Map.of(), true, false);
        assertTrue(XlsxFiles.entry(swapped, "xl/worksheets/sheet2.xml").contains("<t>pear</t>"));
        assertEquals(links, XlsxFiles.entry(swapped, "xl/worksheets/_rels/sheet2.xml.rels"));
        assertEquals(otherLinks, XlsxFiles.entry(swapped, "xl/worksheets/_rels/sheet1.xml.rels"));
    }

    @Test
    void suppressEmptySheetRemovesTheSheetOrTheFile() throws Exception {
        Path template = XlsxFiles.template(dir.resolve("template.xlsx"), "x");
        Path out = dir.resolve("some.xlsx");
        int rows = ExcelTemplateProcessor.fillAndWriteXlsx(template.toString(), out.toString(), "DATA",
                query("SELECT name, amount FROM items WHERE 1 = 0"), Map.of(), false, true);

        assertEquals(0, rows);
        String workbook = XlsxFiles.entry(out, "xl/workbook.xml");
        assertFalse(workbook.contains("name=\"Data\""), workbook);
        assertTrue(workbook.contains("name=\"Notes\""), workbook);
        assertFalse(XlsxFiles.entry(out, "xl/_rels/workbook.xml.rels").contains("worksheets/sheet1.xml"));
        assertFalse(XlsxFiles.entry(out, "[Content_Types].xml").contains("/xl/worksheets/sheet1.xml"));
        assertNull(XlsxFiles.entry(out, "xl/worksheets/sheet1.xml"));

        Path only = dir.resolve("only.xlsx");
        ExcelTemplateProcessor.fillAndWriteXlsx(null, only.toString(), "Empty",
                query("SELECT name FROM items WHERE 1 = 0"), Map.of(), false, true);
        assertFalse(Files.exists(only));
    }

    @Test
    void commandLineWritesTheReportOrPrintsTheUsage() throws Exception {
        Path settings = Files.writeString(dir.resolve("dsproxy.properties"), "100.url=" + URL + "\n");
        System.setProperty("dsproxy.config", settings.toString());
        Path out = dir.resolve("cli.xlsx");
        ExcelTemplateProcessor.main(new String[] {"SELECT name FROM items ORDER BY name", out.toString()});

        assertTrue(XlsxFiles.entry(out, "xl/workbook.xml").contains("<sheet name=\"Report\""));
        assertTrue(XlsxFiles.entry(out, "xl/worksheets/sheet1.xml").contains("<t>apple</t>"));

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            ExcelTemplateProcessor.main(new String[] {"SELECT 1"});
        } finally {
            System.setErr(systemErr);
        }
        assertTrue(err.toString().startsWith("Missing arguments\nrun <select> <output_name.xlsx>"), err.toString());
    }

    @Test
    void templateErrorsAreReported() throws Exception {
        Path template = XlsxFiles.template(dir.resolve("template.xlsx"), "x");
        String out = dir.resolve("never.xlsx").toString();

        Exception missing = assertThrows(Exception.class, () -> ExcelTemplateProcessor.fillAndWriteXlsx(
                dir.resolve("none.xlsx").toString(), out, "Data", query("SELECT name FROM items"), Map.of(), false, false));
        assertTrue(missing.getMessage().startsWith("Template file \""), missing.getMessage());

        Exception noSheet = assertThrows(Exception.class, () -> ExcelTemplateProcessor.fillAndWriteXlsx(
                template.toString(), out, "Other", query("SELECT name FROM items"), Map.of(), false, false));
        assertTrue(noSheet.getMessage().startsWith("Sheet \"Other\" not found in template file"), noSheet.getMessage());

        Exception noRow = assertThrows(IllegalArgumentException.class, () -> ExcelTemplateProcessor.fillAndWriteXlsx(
                template.toString(), out, "Notes", query("SELECT name FROM items"), Map.of(), false, false));
        assertEquals("Placeholder ${templaterow} not found", noRow.getMessage());
    }
}
