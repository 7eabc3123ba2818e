import de.datasqill.dsproxy.DsProxyConnection;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Processes an Excel template (.xlsx) by inserting dynamic values into designated
 * cells (identified via placeholders) and writes the result directly to a .xlsx
 * file via streaming ZIP processing.
 * 
 * Features:
 * 
 * - Reads data from a ResultSet and writes it to a XSLX sheet. If a combination
 *   of Template file and Sheetname is given, this will be used as the starting
 *   point.
 * 
 * - If the ResultSet has no rows, there are two modes - an empty sheet is generated
 *   or nothing is written at all.
 * 
 * - Templates can contain data cells that are replaced, row headers that are kept for
 *   every row and global placeholders that are filled consistently for the whole sheet.
 *   
 * - If there are multiple sheets in the template, all of them are kept. 
 */
public class ExcelTemplateProcessor {

    public static void main(String[] args) throws Exception {

        if( args.length < 2 ){
            System.err.println( "Missing arguments\nrun <select> <output_name.xlsx> [ <output_sheet_name> [ <template_name.xlsx> ] ]");
            return;
        }
        
        String query = args[0];
        String outputName = args[1];
        String sheetName = "Report";
        
        // An empty argument counts as absent, so a template can be given with the default sheet
        // name by passing "" third.
        if( args.length > 2 && args[2].length() != 0 ){
            sheetName = args[2];
        }
        
        String templateName = null;
        
        if( args.length > 3 && args[3].length() != 0 ){
            templateName = args[3];
        }

        
        // Keys are lowercase because placeholder lookup lowercases the ${...} name.
        Map<String,String> globalVar = new HashMap<>();
        globalVar.put( "ersteller", "Alex" );
        globalVar.put( "umgebung", "Dev" );
        
        // Try-with-resources closes the ResultSet, Statement and connection in reverse order, also
        // on failure.
        try( DsProxyConnection con = DsProxyConnection.createConnection( 100L ); 
             Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery( query ) ){
            // exchangeSheet=true swaps the sheet in an existing output file.
            // suppressEmptySheet=false still writes a sheet when the query returns no rows.
            ExcelTemplateProcessor.fillAndWriteXlsx( templateName, outputName, sheetName, rs, globalVar, true, false );
        }
    }


    /**
     * Regex pattern to parse all attributes of an XML tag.
     * Matches attributes in the form:
     * some="value"
     *
     */
    private static Pattern attrPattern =
        Pattern.compile( "(\\w+:?\\w*)\\s*=\\s*\"([^\"]*)\"" );

    /** Parses attributes of XML tags
     * 
     *
     * @param xml     Input XML string.
     * @param token   Tag name to search for (e.g. "sheet", "Relationship").
     *                The search is done for `<token ...>` and `<token .../>`.
     * @return A list of maps, where each map represents the attributes of one matched tag.
     *         Example for `<sheet name="Sheet1" sheetId="1" r:id="rId1"/>`:
     *         { "name": "Sheet1", "sheetId": "1", "r:id": "rId1" }
     */
    private static List<Map<String, String>> parseAttributes( String xml, String token ) {
        List<Map<String, String>> result = new ArrayList<>();

        // Build regex for tag
        // \b keeps "<sheet" from matching "<sheets" or "<sheetView". Both "<tag ...>" and "<tag
        // .../>" are accepted.
        Pattern tagPattern = Pattern.compile( "<" + Pattern.quote( token ) + "\\b([^>]*)/?>" );

        Matcher tagMatcher = tagPattern.matcher( xml );
        while( tagMatcher.find() ){
            String attrPart = tagMatcher.group( 1 );

            Map<String, String> attrs = new HashMap<>();
            Matcher attrMatcher = attrPattern.matcher( attrPart );
            while( attrMatcher.find() ){
                // Prefixed names such as r:id are kept with their prefix as the key. A repeated
                // attribute name keeps the last value.
                attrs.put( attrMatcher.group( 1 ), attrMatcher.group( 2 ) );
            }

            result.add( attrs );
        }

        return result;
    }
    

    
    /**
     * Returns an InputStream based on the given source.
     * 
     * If filePath is provided (non-null), a FileInputStream is returned.
     * Otherwise, if bytes is provided (non-null), a ByteArrayInputStream is returned.
     * 
     * At least one of filePath or bytes must be non-null; filePath takes precedence.
     * 
     * @param filePath absolute path to a file, or null
     * @param bytes byte array containing file content, or null
     * @return InputStream reading from the given source
     * @throws IllegalArgumentException if both arguments are null
     * @throws FileNotFoundException if file exists not
     * @throws IOException if file exists not
     */
    public static InputStream getInputStream(String filePath, byte[] bytes) throws IOException {
        // filePath takes precedence even when bytes are also given. The caller must close the
        // returned stream.
        if( filePath != null ){
            return new FileInputStream( filePath );
        } else if( bytes != null ){
            return new ByteArrayInputStream( bytes );
        } else {
            throw new IllegalArgumentException( "Either filePath or bytes must be given." );
        }
    }
    

    /**
     * Resolve a sheet name to its XML target path inside the XLSX file.
     * 
     * Looks up the given sheet name in xl/workbook.xml, retrieves the 
     * relationship id (r:id), and maps it via xl/_rels/workbook.xml.rels 
     * to the sheet XML target (e.g. worksheets/sheet1.xml).
     * 
     * @param xlsxFile full path to the XLSX file, or null if templateContent is used
     * @param templateContent content of the XLSX file, used if xlsxFile is null
     * @param sheetName human-readable sheet name (from Excel tab)
     * @return path to sheet XML relative to xl/ inside the XLSX (e.g. worksheets/sheet1.xml),
     *         or null if not found
     * @throws Exception if the matching sheet has no relationship id, or on I/O errors
     */
    private static String resolveSheetName( String xlsxFile, byte[] templateContent, String sheetName) throws Exception {
        String workbookXml = null;
        String relsXml = null;

        // Open the XLSX file as a ZIP and read workbook.xml and its relationships
        // Both files are required to resolve the sheet name to the file name
        try( ZipInputStream zin = new ZipInputStream( getInputStream( xlsxFile, templateContent ) ) ){
            ZipEntry entry;
            // Scan through ZIP entries to find workbook.xml and relationships file
            while( (entry = zin.getNextEntry()) != null ){
                String path = entry.getName();
                if( "xl/workbook.xml".equals( path ) ){
                    // Read workbook.xml into memory (as string)
                    workbookXml = new String( zin.readAllBytes(), StandardCharsets.UTF_8 );
                } else if( "xl/_rels/workbook.xml.rels".equals( path ) ){
                    // Read relationships XML into memory (as string)
                    relsXml = new String( zin.readAllBytes(), StandardCharsets.UTF_8 );
                }
                zin.closeEntry();

                // Stop early once both required files have been read
                if( workbookXml != null && relsXml != null ){
                    // Reading stops once both parts are found, so the rest of the archive is not
                    // scanned.
                    break;
                }
            }
        }

        // If workbook.xml was not found, return null
        // Defensive: should not happen in a well-formed XLSX
        if( workbookXml == null ){
            return null;
        }

        // If relationships file was not found, return null
        // Defensive: should not happen in a well-formed XLSX
        if( relsXml == null ){
            return null;
        }

        List<Map<String, String>> sheets = parseAttributes( workbookXml, "sheet" );
        List<Map<String, String>> relationships = parseAttributes( relsXml, "Relationship" );

        // Find the <sheet> element in workbook.xml whose 'name' attribute matches the sheetName
        for( Map<String, String> sheet : sheets ){
            // Sheet names match case-insensitively and the first match wins. If its r:id has no
            // Relationship entry, the loop continues and may return null.
            if( sheetName.equalsIgnoreCase( sheet.get("name")) ){
                // found sheet
                // get relationship id for the sheet
                String relationshipId = sheet.get("r:id");
    
                // If relationship id is missing (malformed workbook.xml), stop
                if( relationshipId == null ){
                    // The message reports "not found", but this case is a matching sheet with no
                    // r:id.
                    throw new IllegalArgumentException( "Sheet not found: " + sheetName );
                }

                // Find the <Relationship> entry in _rels/workbook.xml.rels
                // whose 'Id' matches the relationship id r:id we found above.
                // The 'Target' attribute in that relationship points to the actual
                // sheet file (e.g. worksheets/sheet1.xml) relative to xl/
                for( Map<String, String> relationship : relationships ){
                    if ( relationshipId.equals(relationship.get("Id")) ){
                        // Return the Target attribute as is
                        // Example: Target="worksheets/sheet1.xml" returns "worksheets/sheet1.xml"
                        
                        return relationship.get("Target");
                    }
                }
            }
        }
        
        // r id not found
        return null;
    }

    /**
     * Regex pattern to match individual <si> elements (shared string items).
     * Each <si> can contain one or more <t> elements or rich text content.
     */
    private static Pattern siPattern =
            Pattern.compile( "<si>(.*?)</si>", Pattern.DOTALL );

    /**
     * Regex pattern to detect <t> elements containing placeholders of the form ${xyz}.
     * Matches any characters except '}' between ${ and }.
     */
    private static Pattern placeHolderPattern =
            Pattern.compile( "<t[^>]*>[^<]*\\$\\{[^}]+\\}[^<]*</t>" );

    /**
     * Parses the sharedStrings.xml XML content and collects all entries
     * that contain a placeholder value in the form ${...}.
     * 
     * 
     * The method returns a map where:
     * key   = the index of the sharedString
     * value = the entire <is> block, including its original <t> elements and formatting.
     * 
     * This allows preserving rich text formatting (bold, font, etc.) when later writing
     * these strings into the sheet xml cells.
     * 
     * @param xml Content of xl/sharedStrings.xml
     * @return Map of <sharedStringIndex, isNode (raw XML)>
     */
    private static Map<Integer, String> readSharedStrings( String xml ) {
        Map<Integer, String> result = new HashMap<>();
        Matcher siMatcher = siPattern.matcher( xml );

        // The counter advances for every <si>, with or without a placeholder. The map key
        // therefore equals the index a sheet cell stores in <v>, and the increment must stay
        // outside the if.
        int sharedStringNo = 0;
        while( siMatcher.find() ){
            String siContent = siMatcher.group( 1 );
            // Check if this <si> contains any placeholder text like ${...}
            Matcher placeHolderMatcher = placeHolderPattern.matcher( siContent );
            // A placeholder is detected only when it lies inside a single <t> with no nested tags.
            // A ${...} split across rich-text runs is not collected.
            if ( placeHolderMatcher.find() ){
                // Wrap the content into an <is> element
                result.put( sharedStringNo, "<is>" + siContent + "</is>" );
            }
            sharedStringNo++;
        }
        return result;
    }

    /**
     * Pattern to detect cells which use shared string references:
     * e.g., <c r="A1" t="s"><v>12</v></c>
     * Captures attributes and the referenced shared string index.
     */
    private static Pattern replaceSharedPattern =
            Pattern.compile( "<c([^>]*)\\bt=\"s\"([^>]*)>\\s*<v>\\s*(\\d+)\\s*</v>\\s*</c>" );

    /**
     * Replaces all cells referencing shared strings which contain placeholders
     * (as identified by readSharedStrings) with inline strings:
     * e.g., <c t="inlineStr"><is>...</is></c>
     * 
     * - Keeps the original cell reference and style.
     * - If no matching placeholder is found for the sharedString index number, 
     *   the replacement is skipped (cell is left as-is). No data loss!
     * 
     * @param xml         Sheet XML content (e.g. sheet1.xml)
     * @param sharedStrings Map of placeholder sharedStrings indexes to their original XML
     * @return Modified sheet XML with replaced cells
     */
    private static String replaceSharedPlaceholders( String xml, Map<Integer, String> sharedStrings ) {
        Matcher matcher = replaceSharedPattern.matcher( xml );
        StringBuffer result = new StringBuffer();

        while( matcher.find() ){
            // Group 3 is the shared-string index from <v>. Only cells whose <c> holds nothing but
            // a <v> match the pattern.
            int index = Integer.parseInt( matcher.group( 3 ) );     // extract sharedStrings index number to identify placeholder
            String inlineString = sharedStrings.get( index );
            String replacement;
            
            if( inlineString != null ){
                // Replace with inline string preserving attributes and style
                replacement = "<c" + matcher.group( 1 ) +
                        " t=\"inlineStr\"" +
                        matcher.group( 2 ) + ">" +
                        inlineString +
                        "</c>";
            } else {
                // Keep original cell
                replacement = matcher.group( 0 );
            }

            matcher.appendReplacement( result, Matcher.quoteReplacement( replacement ) );
        }
        matcher.appendTail( result );
        return result.toString();
    }

    /** Pattern which matches ${anything}. */
    private static final Pattern PATTERN_PLACEHOLDER = Pattern.compile( "\\$\\{([^}]+)}" );

    /**
     * Replaces placeholders of format ${key} in an XML string with values
     * from the provided map. If a key is not found in the map, the 
     * original placeholder is kept unchanged; a null value gives an empty text.
     * 
     * Typical usage: global template fields or single column headers
     * @param xml    The input XML string containing placeholders.
     * @param values Map with placeholder keys (lowercase) and replacement values.
     * @return The XML string with applied replacements.
     */
    private static String replacePlaceholders( String xml, Map<String, String> values ){
        Matcher matcher = PATTERN_PLACEHOLDER.matcher( xml );
        StringBuffer result = new StringBuffer();

        while( matcher.find() ){
            // get key name - lowercase to simulate case insensitive key names
            String key = matcher.group(1).toLowerCase();
            // get replacement value - fall back to the original placeholder if not found
            String replacement = values.getOrDefault( key, matcher.group(0) );
            // make sure that replacement is valid character data
            replacement = escapeXml( replacement == null ? "" : replacement );
            // quote replacement to guarantee treatment as literal
            matcher.appendReplacement( result, Matcher.quoteReplacement( replacement ) );
        }
        matcher.appendTail( result );
        return result.toString();
    }
    

    private static final LocalDateTime EXCEL_EPOCH = LocalDateTime.of(1899, 12, 30, 0, 0 );
    
    /** Converts a sql timestamp or sql date to a serial number for excel
     */
    
    private static double toExcelDate( Object value ) {
        if( value instanceof Timestamp ){
            LocalDateTime ldt = ((Timestamp)value).toLocalDateTime();
            // Whole days since the epoch plus the time of day as a fraction of 86400 seconds.
            // Example: a timestamp two days after the epoch at 06:00 gives 2 + 21600/86400 = 2.25.
            // Sub-second parts are dropped.
            long days = ChronoUnit.DAYS.between(EXCEL_EPOCH.toLocalDate(), ldt.toLocalDate());
            double fraction = (ldt.getHour() * 3600 + ldt.getMinute() * 60 + ldt.getSecond()) / 86400.0;
            return days + fraction;
        } else if( value instanceof Date ){
            LocalDate local = ((Date)value).toLocalDate();
            // A java.sql.Date yields a whole number with no time fraction.
            long days = ChronoUnit.DAYS.between(EXCEL_EPOCH.toLocalDate(), local);
            return days;
        } else {
            // Only java.sql.Timestamp and java.sql.Date are accepted; any other type is rejected
            // here.
            throw new IllegalArgumentException( "Value is not Timestamp or Date: " + value );
        }
    }
    

    /** Template row pattern.
     * 
     * Match row that contains ${templaterow} until the matching endtag.
     * Since we need to worry about self closing tags as well such as "<row r="10" />"
     * the start tag must be greedy and the end tag is only matched if there is no nes-
     * ted <row> </row> pair, so that the shortest match is selected. 
     */
    private static Pattern templateRowPattern =
            Pattern.compile( "<row\\b[^>]*>(?:(?!</row>).)*?\\$\\{templaterow\\}.*?</row>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );

    /** Template cell pattern.
     * 
     * Matches any inline string (<c t="inlineStr">) containing a valid ${...}
     * placeholder inside <t> tags without leaking into other cells. Extracts
     * parts for reuse: attributes before and after the t tag, and the entire cell content.
     * 
     */
    private static Pattern templateCellPattern =
            Pattern.compile( "<c([^>]*)t=\"inlineStr\"([^>]*)>(.*?<t[^>]*>.*?\\$\\{[^}]*\\}.*?</t>.*?)</c>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );

    /** Template row number pattern.
     * 
     * used to extract row number from some row xml 
     */
    private static Pattern templateRowNumPattern =
            Pattern.compile( "r\\s*=\\s*\"(\\d+)\"" );

    
    /**
     * Copies and processes the template sheet XML, replacing placeholders
     * with values from the SQL ResultSet.
     * 
     * There needs to be a ${templaterow} baked into the template row of the Excel template sheet.
     * 
     * Each column in the template is expressed as a ${columnName} placeholder.
     * 
     * If the query returns no rows:
     * - if suppressEmptySheet == false, the sheet is written without the template row
     * - if suppressEmptySheet == true, nothing is written
     * 
     * @param zout ZipOutputStream to write the processed sheet into
     * @param xml Original content of the template sheet XML
     * @param resultSet ResultSet from which values are read
     * @param suppressEmptySheet whether to skip empty results
     * @param sheetPath name of the target ZIP entry
     * @return number of data rows inserted
     * @throws Exception if an error occurs while filling/copying
     */
    private static int copyAndFillSheet(ZipOutputStream zout, String xml, ResultSet resultSet, boolean suppressEmptySheet, String sheetPath ) throws Exception {

        // --- Step 1: Determine whether there are any rows at all ---
        // We advance the ResultSet cursor to check if there is at least one row.
        // hasData=false indicates that the ResultSet is empty - normally only important if suppressEmptySheet == false 
        // Special case: if suppressEmptySheet == false and no rows are available, still one empty sheet shall be written.
        boolean hasData = resultSet.next();
        // The ResultSet is empty and empty sheets are suppressed, so no ZIP entry is created for
        // this sheet at all. The caller relies on this return of 0 to remove the sheet from
        // workbook.xml, the rels and the content types.
        if (!hasData && suppressEmptySheet) {
            // Skip filling/creating sheets entirely
            return 0;
        }

        // --- Step 2: Locate the template row in the XML ---
        // The template row contains the string ${templaterow}, which marks where data will be repeated.
        final Matcher matcher = templateRowPattern.matcher(xml);
        if (!matcher.find()) {
            // Consistency check: The Excel file should always contain at least one row with the ${templaterow} placeholder.
            // If this placeholder is missing, the processing cannot continue properly.
            throw new IllegalArgumentException("Placeholder ${templaterow} not found");
        }

        // --- Step 3: Split the XML into: before template / template row / after template ---
        // This allows inserting the filled template rows exactly at the correct position
        // in the XML structure while keeping all other sheet content untouched.
        final String rowsBefore = xml.substring(0, matcher.start());                      // everything before template row
        // group() is the whole template row, including its <row> tag. Only the marker is removed,
        // case-insensitively, so the remaining cells and attributes are cloned for every data row.
        final String templateRow = matcher.group().replaceAll("(?i)\\$\\{templaterow\\}", ""); // row content without placeholder
        final String rowsAfter = xml.substring(matcher.end());                            // everything after template row

        // --- Step 4: Write everything before the template row to the output ---
        zout.putNextEntry(new ZipEntry(sheetPath));
        zout.write(rowsBefore.getBytes(StandardCharsets.UTF_8));

        // Extract the logical base row number of the template row.
        int startRow = 0;
        final Matcher matcherRowNum = templateRowNumPattern.matcher(templateRow);
        // Only the first r="digits" in the row is used. That is the row tag's own attribute,
        // because the <row> tag precedes all its cells.
        if (matcherRowNum.find()) {
            startRow = Integer.parseInt(matcherRowNum.group(1));
        }

        // --- Step 5: Write one (filled) row per ResultSet row ---
        // First ResultSet row is already advanced by hasData = resultSet.next()
        int rowOffset = 0;
        final ResultSetMetaData meta = resultSet.getMetaData();
        final int colCount = meta.getColumnCount();

        // rowOffset is incremented only after a row has been written, so when the loop ends it
        // equals the number of ResultSet rows emitted. It is also the offset used to renumber the
        // rows that follow.
        for (; hasData; hasData = resultSet.next(), rowOffset++) {
            // Replace the row number in the row tag (after row cloning adjust number)
            String clonedRow = templateRow.replaceFirst("r=\"" + startRow + "\"", "r=\"" + (startRow + rowOffset) + "\"");

            // Adjust all cell references of the template row within this cloned row.
            // Example: r="C5" -> r="C6" (with startRow=5 and rowOffset=1)
            clonedRow = clonedRow.replaceAll("(r\\s*=\\s*\"[A-Z]+)" + startRow, "$1" + (startRow + rowOffset));

            // --- Process cells and replace placeholders ---
            final Matcher cellMatcher = templateCellPattern.matcher(clonedRow);
            final StringBuffer sb = new StringBuffer();

            // Replaces all placeholders match-by-match with values of the current ResultSet row,
            // preserving other XML structures like styles, attributes and formulas.
            while (cellMatcher.find()) {
                final String attrsBefore = cellMatcher.group(1); // attributes before t=
                final String attrsAfter = cellMatcher.group(2);  // attributes after t=
                final String cellContent = cellMatcher.group(3); // full cell inner XML

                String replaced;
                Object value = null;
                boolean found = false;

                // the first column whose label matches a placeholder in the cell delivers the value
                for (int i=1; i<=colCount; i++){
                    final Pattern placeholder = Pattern.compile("\\$\\{" + Pattern.quote(meta.getColumnLabel(i)) + "\\}", Pattern.CASE_INSENSITIVE);
                    final Matcher phMatcher = placeholder.matcher(cellContent);
                    if (phMatcher.find()) {                        
                        value = resultSet.getObject(i);
                        found = true;
                        break;
                    }
                }

                // A cell with no placeholder matching any column label is kept unchanged,
                // including its ${...} text.
                if (!found) {
                    // no placeholder is treated as text
                    replaced = cellMatcher.group(0);
                } else if( value == null ){
                    // placeholder with database null is treated as empty
                    replaced = "<c" + attrsBefore + attrsAfter + "></c>";
                } else if (value instanceof Number) {
                    // numbers are copied to <v>
                    replaced = "<c" + attrsBefore + attrsAfter + " t=\"n\"><v>" + value.toString() + "</v></c>";
                } else if ((value instanceof Date) || (value instanceof Timestamp)) {
                    // timestamp and Date are converted to excel serial number
                    replaced = "<c" + attrsBefore + attrsAfter + " t=\"n\"><v>" + toExcelDate(value) + "</v></c>";
                } else {
                    // pure text with inline text
                    replaced = "<c" + attrsBefore + " t=\"inlineStr\"" + attrsAfter + "><is><t>" +
                        escapeXml(value.toString()) + "</t></is></c>";
                }
                
                // quoteReplacement stops $ and \ in database values from being read as group
                // references.
                cellMatcher.appendReplacement(sb, Matcher.quoteReplacement(replaced));
            }
            cellMatcher.appendTail(sb);

            // Write the filled row to the output ZIP
            zout.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        // --- Step 6: Write remaining rows after the template row ---
        // Any <row> elements following the template were left untouched.
        // renumber and write the remainder of the original template block.
        zout.write(renumberRowsAndColumns(rowsAfter, startRow + rowOffset).getBytes(StandardCharsets.UTF_8 ) );
        zout.closeEntry();

        return rowOffset;                
    }   
    

    /** Adjusts the row numbers and the cell references starting with a specific number.
     * Careful - number could be in last cell of row, so search for row start tag first.
     * 
     * @param xml sheet XML fragment containing the rows to renumber
     * @param rowNumber new number of the first row
     * @return the XML fragment with renumbered rows and cell references
     */
    private static String renumberRowsAndColumns( String xml, int rowNumber ) {
        // Rows are numbered consecutively in document order, so gaps close. Example: rows 6 and 9
        // after a template at 5 with 3 data rows become 8 and 9.
        Pattern rowPattern = Pattern.compile("<row\\b[^>]*>.*?</row>", Pattern.DOTALL);
        Matcher rowMatcher = rowPattern.matcher(xml);
        StringBuilder result = new StringBuilder();
        int lastEnd = 0;

        while( rowMatcher.find() ){
            // Append unchanged part before the row
            result.append(xml, lastEnd, rowMatcher.start());

            String rowXml = rowMatcher.group();

            // 1. Replace row number: r="..."
            rowXml = rowXml.replaceFirst("r=\"\\d+\"", "r=\"" + rowNumber + "\"");

            // 2. Replace cell references inside this row
            Pattern cellPattern = Pattern.compile("r=\"([A-Z]+)\\d+\"");
            Matcher cellMatcher = cellPattern.matcher(rowXml);

            StringBuffer sb = new StringBuffer();
            while( cellMatcher.find() ){
                String col = cellMatcher.group(1);
                String newRef = "r=\"" + col + rowNumber + "\"";
                // newRef holds only letters, digits and quotes, so it needs no quoting for
                // appendReplacement.
                cellMatcher.appendReplacement(sb, newRef);
            }
            cellMatcher.appendTail(sb);

            result.append( sb.toString() );

            lastEnd = rowMatcher.end();

            rowNumber++;
        }

        // Append any remaining part after the last row
        if( lastEnd < xml.length() ){
            result.append( xml.substring(lastEnd) );
        }

        return result.toString();
    }

    
    /**
     * Fills an Excel template (.xlsx) with data from a SQL ResultSet and writes
     * the result directly to another .xlsx file.
     * 
     * @param templateXlsx Optional path to the template file. If null, a default template will be created.
     * @param targetXlsx Path to the output .xlsx file.
     * @param sheetName Name of the Excel sheet name that should be used.
     * @param resultSet ResultSet from which data should be read.
     * @param globalVar a map of global placeholder values applied to the sheet
     * @param exchangeSheet if true, the existing targetXlsx file is kept and only the sheet is exchanged.
     * @param suppressEmptySheet If true, no empty sheet will be created when the ResultSet is empty. If table has zero rows, nothing is written at all.
     * @return number of rows filled, 0 if resultSet is empty.
     * 
     * @throws Exception if an error occurs
     */
    public static int fillAndWriteXlsx(String templateXlsx, String targetXlsx, String sheetName,
            ResultSet resultSet, Map<String,String>globalVar, boolean exchangeSheet, boolean suppressEmptySheet ) throws Exception {

        byte[] templateContent = null;

        // Without a template file, an in-memory template is built. templateXlsx stays null, so
        // getInputStream falls back to templateContent in every later read.
        if( templateXlsx == null ){
            // no template file given: create a default template in memory
            templateContent = ExcelCreator.createTemplateXlsx( sheetName, resultSet );
        } else if( templateXlsx.equals(targetXlsx) ){
            // do not copy template
            exchangeSheet = true;
        }

        // --- Phase 1: Preparation ---
        // Determine which sheet in the template corresponds to the given sheetName.
        // resolveSheetName maps the human-readable sheet name (as shown in Excel tabs)
        // to the corresponding internal XML file name relative to xl/ (e.g. worksheets/sheet1.xml).
        String templateSheetXmlPath;
        try {
            // Only FileNotFoundException is rewrapped; other I/O errors and a missing r:id
            // propagate unchanged.
            templateSheetXmlPath = resolveSheetName(templateXlsx, templateContent, sheetName);
        } catch (FileNotFoundException e) {
            throw new Exception( "Template file \"" + templateXlsx + "\" not found or not accessible" );
        }
        if (templateSheetXmlPath == null){
            throw new Exception( "Sheet \"" + sheetName + "\" not found in template file \"" + templateXlsx + "\"" );
        }
        
        // The corresponding .rels file name for this sheet (e.g. worksheets/_rels/sheet1.xml.rels)
        String templateSheetXmlRelPath = templateSheetXmlPath.replace("worksheets/", "worksheets/_rels/") + ".rels";

        String targetSheetXmlPath = templateSheetXmlPath;
        
        String readXlsx = templateXlsx;
        String writeXlsx = targetXlsx;
        
        if( exchangeSheet ){
            // check that target sheet exists in target file
            try {
                // A missing target file turns exchange mode off, and a fresh file is then written
                // from the template.
                targetSheetXmlPath = resolveSheetName(targetXlsx, null, sheetName);
            } catch (FileNotFoundException e) {
                exchangeSheet = false;
            }
            
            if( exchangeSheet ){
                if (targetSheetXmlPath == null){
                    throw new Exception( "Sheet \"" + sheetName + "\" not found in target file \"" + targetXlsx + "\"" );
                }

                // In exchange mode all untouched parts come from the existing target, while the
                // sheet content still comes from the template.
                readXlsx = targetXlsx;
                writeXlsx = targetXlsx + ".temp";
            }
        }
        
        String templateSheet = null;
        String templateSheetRel = null;
        Map<Integer, String> sharedStrings = new HashMap<>();

        int rowsProcessed = 0;       
        
        // --- Phase 2: Read template components ---
        try( ZipInputStream zin = new ZipInputStream( getInputStream( templateXlsx, templateContent )) ){
            ZipEntry entry;

            while( (entry = zin.getNextEntry()) != null ){
                String path = entry.getName();
                if( path.equals("xl/sharedStrings.xml") ){
                    // Read the entire shared strings file
                    // Used later to resolve and preserve rich text cells in the sheet
                    String xml = new String(zin.readAllBytes(), StandardCharsets.UTF_8);
                    sharedStrings = readSharedStrings( xml );

                } else if( path.equals("xl/" + templateSheetXmlPath) ){
                    // Read the actual data from the sheet to be processed
                    // this is the main part that will be filled with the ResultSet values
                    templateSheet = new String(zin.readAllBytes(), StandardCharsets.UTF_8);

                } else if( path.equals("xl/" + templateSheetXmlRelPath) ){
                    // The relationship file defines external resources used by the sheet (e.g. hyperlinks, images)
                    // Must be copied along with the sheet
                    templateSheetRel = new String(zin.readAllBytes(), StandardCharsets.UTF_8);
                }
                zin.closeEntry();                
            }
        }

        boolean hasOtherSheets = false;
        
        try( ZipInputStream  zin = new ZipInputStream( getInputStream( readXlsx, templateContent )) ; ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(writeXlsx)) ){
            byte[] buffer = new byte[512*1024]; // 512 kb buffer

            // Variables to temporarily hold workbook-level metadata and relationships
            String workbookXml = null;
            String relsXml = null;
            String contentTypesXml = null;

            ZipEntry entry;

            // --- Phase 3: Copy and modify all ZIP entries ---
            while( (entry=zin.getNextEntry()) != null ){
                String path = entry.getName();
                
                // workbook.xml, its rels and [Content_Types].xml are held back and written after
                // the loop, so Phase 5 can still remove the sheet from them.
                if( "xl/workbook.xml".equals(path) ){
                    // Workbook.xml holds the global workbook metadata, including sheet definitions
                    // Needed later to remove sheets with no data
                    workbookXml = new String( zin.readAllBytes(), StandardCharsets.UTF_8 );
                    // Filled cells change values that formulas depend on, so calculation on load
                    // is forced. One of three cases applies: add calcPr, flip an existing flag, or
                    // add the flag to a self-closing calcPr.
                    if( !workbookXml.contains("<calcPr") ){
                        workbookXml = workbookXml.replace("</workbook>", "<calcPr fullCalcOnLoad=\"1\"/></workbook>");
                    } else if( workbookXml.contains("fullCalcOnLoad") ) {
                        workbookXml = workbookXml.replaceAll("fullCalcOnLoad=\"0\"", "fullCalcOnLoad=\"1\"");
                    } else {
                        // add fullCalcOnLoad to the existing calcPr tag
                        workbookXml = workbookXml.replaceAll("<calcPr([^>]*)/>", "<calcPr$1 fullCalcOnLoad=\"1\"/>");
                    }
                    
                } else if ("xl/_rels/workbook.xml.rels".equals(path)) {
                    // Relationships file connecting workbook elements to external resources (XML parts)
                    // lets us remove sheets that were removed with no data
                    relsXml = new String(zin.readAllBytes(), StandardCharsets.UTF_8);

                } else if ("[Content_Types].xml".equals(path)) {
                    // Defines the MIME types for all package parts (Could contain separate lines per sheet)
                    contentTypesXml = new String(zin.readAllBytes(), StandardCharsets.UTF_8);

                } else if( path.startsWith("xl/worksheets/_rels/") && path.replace("/_rels", "").startsWith( "xl/" + targetSheetXmlPath ) ){
                    // Skip this file
                    
                } else if ( path.equals("xl/" + targetSheetXmlPath) && templateSheet != null ){
                    // --- Phase 4: Insert filled sheet data ---
                    // Replace shared string placeholders with their resolved inline strings
                    templateSheet = replaceSharedPlaceholders(templateSheet, sharedStrings);

                    // Replace non-row placeholders
                    templateSheet = replacePlaceholders(templateSheet, globalVar);

                    // Fill sheet with data from the ResultSet (may generate multiple rows)
                    rowsProcessed = copyAndFillSheet(zout, templateSheet, resultSet, suppressEmptySheet, path);

                } else if( path.startsWith("xl/pivotCache/pivotCacheRecords") ) {
                    // Keep the entry but write no content
                    zout.putNextEntry(new ZipEntry(path));
                    // closeEntry is not needed here because the next putNextEntry on a
                    // ZipOutputStream closes the open entry.
                    continue;
                } else {
                    // --- 5) Copy all other entries (styles, themes, etc.) ---
                    zout.putNextEntry(new ZipEntry(path));

                    if( path.startsWith("xl/pivotCache/pivotCacheDefinition") ) {
                        // set refresh on load for pivot tables   
                        String xml = new String(zin.readAllBytes(), StandardCharsets.UTF_8);
                        if( xml.contains("refreshOnLoad=") ){
                            xml = xml.replaceAll("refreshOnLoad=\"[^\"]*\"", "refreshOnLoad=\"1\"");
                        } else {
                            xml = xml.replaceFirst("<pivotCacheDefinition", "<pivotCacheDefinition refreshOnLoad=\"1\"");
                        }
                        zout.write(xml.getBytes(StandardCharsets.UTF_8));
                        
                    } else {
                        // Stream all other parts directly without modification
                        if( !path.startsWith("xl/worksheets/_rels/") && path.startsWith("xl/worksheets/") ){
                            hasOtherSheets = true;
                        }
                        
                        int len;
                        // read returns -1 at the end of the current ZIP entry, which ends the copy
                        // of that entry.
                        while( (len = zin.read(buffer)) > 0 ){
                            zout.write(buffer, 0, len);
                        }
                    }
                    zout.closeEntry();
                }
            }

            // --- Phase 5: Finalization ---
            
            if( rowsProcessed == 0 && suppressEmptySheet ){
                // If no data rows were written (empty ResultSet) and configuration requests suppressing empty sheets,
                // remove the corresponding sheet from workbook, its relationship, and content types.

                workbookXml = removeSheetFromWorkbook( workbookXml, sheetName );
                // The target path is quoted inside the regex, so the dots in
                // "worksheets/sheet1.xml" match literally. The Target attribute must equal the
                // path exactly.
                relsXml = relsXml.replaceAll("<Relationship[^>]*Target=\"" + Pattern.quote(targetSheetXmlPath) + "\"[^>]*/>", "");
                contentTypesXml = contentTypesXml.replaceAll("<Override[^>]*PartName=\"/xl/" + Pattern.quote(targetSheetXmlPath) + "\"[^>]*/>", "");
    
                // no file need to be copied
                templateSheetRel = null;
            }        
    
            // --- Write file with new relationships ---
            if (templateSheetRel != null) {
                // If a relationship file was found for the template sheet, write it out for the part that holds the
                // filled sheet as: xl/worksheets/_rels/<target sheetfile>.rels
                // Preserves any hyperlinks or image references
                zout.putNextEntry(new ZipEntry("xl/" + targetSheetXmlPath.replace("worksheets/", "worksheets/_rels/") + ".rels") );
                zout.write(templateSheetRel.getBytes(StandardCharsets.UTF_8));
                zout.closeEntry();
            }
    
            // --- Write updated workbook.xml with removed sheet ---
            zout.putNextEntry(new ZipEntry("xl/workbook.xml") );
            zout.write(workbookXml.getBytes(StandardCharsets.UTF_8));
            zout.closeEntry();
    
            // --- Write updated workbook.xml.rels with removed sheets ---
            zout.putNextEntry(new ZipEntry("xl/_rels/workbook.xml.rels") );
            zout.write(relsXml.getBytes(StandardCharsets.UTF_8));
            zout.closeEntry();
    
            // --- Write updated [Content_Types].xml with removed sheets ---
            zout.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zout.write(contentTypesXml.getBytes(StandardCharsets.UTF_8));
            zout.closeEntry();
        }
        
        // Replace the target file with the temporary file
        if( exchangeSheet ){
            Files.move(Paths.get( writeXlsx ), Paths.get( targetXlsx ), StandardCopyOption.REPLACE_EXISTING );            
        }

        // The file is deleted only when no other worksheet part was copied and the single sheet
        // was suppressed. In non-exchange mode this is the file just written.
        if( !hasOtherSheets && rowsProcessed == 0 && suppressEmptySheet ){
            // No other sheet is left and there is no data, so delete the result
            Files.delete(Paths.get( targetXlsx ));
        }

        // Return total number of rows processed
        return rowsProcessed;
    }
    
    
    /**
     * Removes a single sheet from the workbook XML.
     * It also re-indexes any references that depend on sheet order (e.g., activeTab,
     * defined names using localSheetId).
     *
     * The method also removes defined names that reference the sheet
     * being deleted.
     *
     * @param workbookXml The XML content of xl/workbook.xml
     * @param sheetName Name of the sheet to remove
     * @return the workbook XML without the sheet
     * @throws Exception if the sheet name was not found
     */
    public static String removeSheetFromWorkbook( String workbookXml, String sheetName ) throws Exception {

        // Find the sheet entry and remember its index
        Pattern sheetPattern = Pattern.compile("<sheet[^>]*name=\"([^\"]+)\"[^>]*r:id=\"([^\"]+)\"[^>]*/>");
        Matcher sheetMatcher = sheetPattern.matcher(workbookXml);

        int index = 0;
        int removedIndex = -1;
        StringBuffer newSheets = new StringBuffer();

        while( sheetMatcher.find() ){
            String currentName = sheetMatcher.group(1);

            // Names are compared case-insensitively, as resolveSheetName finds the sheet.
            if( currentName.equalsIgnoreCase( sheetName ) ){
                removedIndex = index;  // sheet to delete found
                // the stored spelling is what the defined names below refer to
                sheetName = currentName;
                // not append this element (delete it)
                sheetMatcher.appendReplacement(newSheets, "");
            } else {
                // append unchanged element
                sheetMatcher.appendReplacement(newSheets, Matcher.quoteReplacement(sheetMatcher.group()));
                // index advances only for kept sheets, so removedIndex is the removed sheet's
                // original 0-based position. Example: removing B from A,B,C gives removedIndex 1.
                index++;
            }
        }

        sheetMatcher.appendTail(newSheets);

        if( removedIndex == -1 ){
            throw new Exception("Sheet \"" + sheetName + "\" not found");
        }

        workbookXml = newSheets.toString();

        // --- Update definedNames that use localSheetId ---
        // In Excel, defined names can have localSheetId="N" meaning "local to sheet N"
        // Since we delete one sheet, all sheet IDs above it must shift down by 1.
        // localSheetId refers to the 0-based index of the sheet
        Pattern blockPattern = Pattern.compile("<definedNames>(.*?)</definedNames>", Pattern.DOTALL);
        Matcher blockMatcher = blockPattern.matcher(workbookXml);

        if( blockMatcher.find() ){
            String block = blockMatcher.group(1);                   // content between <definedNames> ... </defindedNames>
            Pattern entryPattern = Pattern.compile( "<definedName([^>]*)>(.*?)</definedName>", Pattern.DOTALL );
            Matcher entryMatcher = entryPattern.matcher(block);     // content of the block

            // create a new StringBuffer with all defined names after cleanup
            StringBuffer cleanedBlock = new StringBuffer();

            while( entryMatcher.find() ){
                String attributes = entryMatcher.group(1);      // attributes parsed in first pattern
                String value = entryMatcher.group(2);           // value parsed in first pattern

                // If the defined name references the deleted sheet, this name can be eliminated entirely, because it works only for that sheet
                if (value.contains(sheetName + "!") || value.contains("'" + sheetName + "'!")) {
                    // skip this entry
                    entryMatcher.appendReplacement(cleanedBlock, "");
                    continue;   // and proceed with next
                }

                // check if definedName has localSheetId to adjust it
                Pattern idPattern = Pattern.compile("localSheetId=\"(\\d+)\"");
                Matcher idMatcher = idPattern.matcher(attributes);

                if( idMatcher.find() ){
                    // If this localSheetId refers to a sheet after the removed one,
                    // we must decrement it to keep consistent references.
                    int id = Integer.parseInt(idMatcher.group(1));
                    // Example: removing sheet 1 turns localSheetId="2" into "1"; ids at or below
                    // removedIndex are left as they are.
                    if (id > removedIndex){
                        // update value
                        attributes = idMatcher.replaceFirst("localSheetId=\"" + (id - 1) + "\"");
                    }
                }

                // keep all attributes, because definedName is unrelated to deleted sheet
                String replacement = "<definedName" + attributes + ">" + value + "</definedName>";
                entryMatcher.appendReplacement(cleanedBlock, Matcher.quoteReplacement(replacement));
            }
            entryMatcher.appendTail(cleanedBlock);

            // rebuild entire block
            workbookXml = blockMatcher.replaceFirst( Matcher.quoteReplacement("<definedNames>" + cleanedBlock.toString() + "</definedNames>" ));
        }

        // --- Update active tab index ---
        // activeTab="N" defines which sheet is shown on open; adjust if necessary.
        Pattern activeTabPattern = Pattern.compile("activeTab=\"(\\d+)\"");
        Matcher activeTabMatcher = activeTabPattern.matcher(workbookXml);

        if( activeTabMatcher.find() ){
            int activeTab = Integer.parseInt(activeTabMatcher.group(1));

            // Example: removing sheet 1 turns activeTab 2 into 1. If the active sheet itself was
            // removed, the first sheet becomes active.
            if( activeTab > removedIndex ){
                // decrement to keep pointing to same logical sheet
                workbookXml = activeTabMatcher.replaceFirst("activeTab=\"" + (activeTab - 1) + "\"");
            } else if (activeTab == removedIndex) {
                // fallback to first sheet
                workbookXml = activeTabMatcher.replaceFirst("activeTab=\"0\"");
            }
        }

        return workbookXml;
    }    
    
    /**
     * Escapes special XML characters (&, <, >, ", ') in a string to produce valid XML.
     * 
     * This ensures that text content or attribute values can safely be inserted
     * into XML without breaking the XML structure.
     * 
     * @param str the input string to escape
     * @return the escaped string safe for XML
     */
    static String escapeXml( String str ) {
        return str
                // Escape the ampersand first, otherwise later entities would be double-escaped
                .replace( "&", "&amp;" )
                // Escape the less-than sign to prevent it being interpreted as a tag start
                .replace( "<", "&lt;" )
                // Escape the greater-than sign to prevent it being interpreted as a tag end
                .replace( ">", "&gt;" )
                // Escape double quotes, particularly important inside attributes
                .replace( "\"", "&quot;" )
                // Escape single quotes / apostrophes for use inside attributes
                .replace( "'", "&apos;" );
    }       

}
