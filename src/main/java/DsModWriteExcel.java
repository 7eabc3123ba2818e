import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modulelibrary.ColumnGroup;
import de.softquadrat.datasqill.modulelibrary.DatabaseRuntimeInterface;
import de.softquadrat.datasqill.modules.datasqillDBValidate;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extract: Write to Excel.
 *
 */
public class DsModWriteExcel implements datasqillProgram {

    private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules");

    private List<TriggerStatement> trigStmt;
    private FmVariableManager variableManager;
    private final List<datasqillStatistic> statList = new ArrayList<>();
    private datasqillTransformationAnswer response;
    private long memoryUsage = 0L;
    private long startTime;
    private long readTime = 0L;
    private long writeTime = 0L;
    private long convertTime = 0L;
    private long iterations = 0L;

    /**
     * Empty the parent directory of the given file (no subdirs).
     *
     * @param directoryName - file name whose parent directory is emptied
     */
    private static void emptyDirectory(String directoryName) {
        // A file name without a folder lies in the working directory.
        File dir = (new File(directoryName)).getAbsoluteFile().getParentFile();
        File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Check the parent directory of a file for existence.
     *
     * @param directoryName - file name whose parent directory is checked
     * @return true if the directory does not exist; false if it exists or still contains a variable
     */
    public static boolean checkDirectory(String directoryName) {
        LOGGER.log(Level.FINE, "checkDirectory directoryName = " + directoryName);
        // A file name without a folder lies in the working directory.
        String dirName = (new File(directoryName)).getAbsoluteFile().getParent();
        LOGGER.log(Level.FINE, "checkDirectory dirName = " + dirName);
        // A parent that still contains a placeholder is only resolved per loop row at run time, so
        // it is reported as existing rather than checked.
        if (dirName.trim().contains("${")) {
            return false;
        }
        File dir = new File(dirName);
        return !dir.exists();
    }

    /**
     * Replace all occurrences in an array of strings.
     *
     * @param modStrings The strings to scan
     * @param variableName The pattern to be replaced
     * @param value The new value to replace; null (a NULL column value) gives NULL
     */
    private static void replaceVariables(String[] modStrings, String variableName, String value) {

        // String.replace is literal, not regex, and replaces every occurrence.
        for (int i = 0; i < modStrings.length; i++) {
            modStrings[i] = modStrings[i].replace(variableName, value == null ? "NULL" : value);
        }
    }

    /**
     * Execute a statement and write the result to an Excel-File by filling a template.
     *
     * @param dbConDb The connection to use to run the query
     * @param query The query
     * @param parameters The values bound to the query's parameters, in their order
     * @param targetFileName The target file name
     * @param templateFileName The template to use
     * @param sheetName The sheet to use
     * @param suppressEmptySheet suppress an empty target sheet
     * @param loopVariableValues The values of the loop variable as a map
     * @param exchangeSheet override sheets if they exist
     * @return number of rows processed
     * @throws Exception if an error occurs
     */
    private int runWriteExcel(
            DsProxyConnection dbConDb,
            String query,
            List<String> parameters,
            String targetFileName,
            String templateFileName,
            String sheetName,
            boolean suppressEmptySheet,
            Map<String, String> loopVariableValues,
            boolean exchangeSheet
    ) throws Exception {

        // Triggers bracket each file write. "After Iteration" is not reached if the write throws.
        DatabaseRuntimeInterface.runTrigger(dbConDb, "Before Iteration", dbConDb.getDatabaseID(), trigStmt, variableManager, statList);
        int rowsProcessed;
        try ( PreparedStatement ps = dbConDb.prepareStatement(query)) {
            // Hint for the driver to fetch up to 10000 rows per round trip.
            ps.setFetchSize(10000);
            for (int i = 0; i < parameters.size(); i++) {
                ps.setString(i + 1, parameters.get(i));
            }
            LOGGER.log(Level.FINE, "Prepaid statement start");
            try ( ResultSet rs = ps.executeQuery()) {
                // Returns the row count for this single file; the loop adds these counts up.
                rowsProcessed = ExcelTemplateProcessor.fillAndWriteXlsx(
                        templateFileName,
                        targetFileName,
                        sheetName, // Ziel-Sheet
                        rs,
                        loopVariableValues, // Werte der Loop-Variablen
                        exchangeSheet, // ersetze bestehendes Blatt
                        suppressEmptySheet // Überspringe leeres Ziel-Sheet
                );
            }
        }
        DatabaseRuntimeInterface.runTrigger(dbConDb, "After Iteration", dbConDb.getDatabaseID(), trigStmt, variableManager, statList);
        return rowsProcessed;
    }

    /**
     * Run the query.
     *
     * @param isRun true for a real run, false for validation
     * @param dbConDb database connection
     * @param loopQuery loop query
     * @param query main query
     * @param targetFileName target file name
     * @param templateFileName Excel template name
     * @param sheetName Excel sheet name
     * @param doDelete if true, clean target directory
     * @param suppressEmptySheet suppress an empty target sheet
     * @param exchangeSheet override sheets if they exist
     * @param doValidate if true, abort validation when the main query is invalid
     * @param errorIfLoopEmpty if true, error if loop query returns no rows
     * @throws Exception if an error occurs
     */
    private void runInLoop(
            boolean isRun,
            DsProxyConnection dbConDb,
            String loopQuery,
            String query,
            String targetFileName,
            String templateFileName,
            String sheetName,
            boolean doDelete,
            boolean suppressEmptySheet,
            boolean exchangeSheet,
            boolean doValidate,
            boolean errorIfLoopEmpty
    ) throws Exception {

        // clear target directory (no sub dirs), if required
        if (doDelete && isRun) {
            // Runs once, before any file is written, so the files written for all loop rows
            // survive. It deletes every regular file in the target's parent directory, not only
            // earlier outputs.
            emptyDirectory(targetFileName);
        }

        // get loop columns in advance
        ColumnGroup loopColumns = null;
        if (loopQuery != null) {
            loopQuery = dbConDb.replaceSchema(loopQuery);
            // If the loop query fails validation, nothing further runs; the outcome is left in
            // response by the validator.
            if (!datasqillDBValidate.validateSQLStatement(dbConDb, response, loopQuery)) {
                return;
            }
            loopColumns = new ColumnGroup(dbConDb, loopQuery);
        }
        query = dbConDb.replaceSchema(query); // possible schema selections

        // take another route in case of Validate
        if (!isRun) {
            // check template directory
            if (templateFileName != null && checkDirectory(templateFileName)) {
                throw new Exception("Template directory is not valid: " + templateFileName);
            }

            // check target directory
            if (checkDirectory(targetFileName)) {
                throw new Exception("Target directory is not valid: " + targetFileName);
            }

            // validate the main query
            String validateQuery = query;
            if (loopColumns != null && loopColumns.getSize() != 0) {
                // simulate values of the loop columns
                for (int colNo = 0; colNo <= loopColumns.getSize() - 1; colNo++) {
                    // Names go through identifierToLower exactly as in the run loop, so validation
                    // and run match the same placeholder spellings.
                    String columnName = dbConDb.identifierToLower(loopColumns.getNameByIndex(colNo));
                    validateQuery = validateQuery.replace("${" + columnName + "}", "NULL");
                    // Dummy literals stand in for the loop values so the main query can be
                    // validated without running the loop. Example: "${date:d}" becomes DATE
                    // '1900-01-01'.
                    validateQuery = validateQuery.replace("${date:" + columnName + "}", String.format("DATE '%4d-%02d-%02d'", 1900, 1, 1));
                    validateQuery = validateQuery.replace("${timestamp:" + columnName + "}", String.format("TIMESTAMP '%4d-%02d-%02d %02d:%02d:%02d'", 1900, 1, 1, 0, 0, 0));
                    validateQuery = validateQuery.replace("${number:" + columnName + "}", "0");
                    validateQuery = validateQuery.replace("${string:" + columnName + "}", "''");
                }
            }

            // first, simulate the effective query (for the workflow messages)
            String allStatements = "";
            if (loopQuery != null) {
                // At this point the resulting statement still holds the loop query's result from
                // its validation above; the main query's validation below overwrites it.
                allStatements = "/* Effective Loop Query */\r\n" + response.getResultingStatement() + "\r\n" + "/* Effective Main Query */\r\n";
            }
            if (doValidate) {
                if (!datasqillDBValidate.validateSQLStatement(dbConDb, response, validateQuery)) {
                    return;
                }
            }
            if (datasqillDBValidate.validateSQLStatement(dbConDb, response, validateQuery)) {
                allStatements = allStatements + response.getResultingStatement();
                try {
                    // check for dependencies
                    if (loopQuery != null && !loopQuery.isEmpty()) {
                        datasqillDBValidate.updateStatementDependency(dbConDb, response, loopQuery);
                    }
                    datasqillDBValidate.updateStatementDependency(dbConDb, response, validateQuery);
                } catch (Exception ex) {
                    response.setErrorCode(-214);
                    response.setErrorMessage("Error during Validation: " + ex.getMessage());
                }
                // The combined loop and main query text replaces whatever the validation calls
                // left in the response.
                response.setResultingStatement(allStatements);
            }
            return;
        }

        // this part is the real execution (loop across the loop query)
        int rowsProcessed = 0; // total rows processed
        Map<String, String> loopVariableValues = new HashMap<>(); // Werte der Loop-Variablen
        // Without a loop query there is exactly one iteration, using the unsubstituted query and
        // file names.
        if (loopQuery == null || loopQuery.isEmpty()) {
            // initialize
            iterations = 1L;
            variableManager.addVariable(new Variable("iteration", "Long", iterations));
            rowsProcessed = runWriteExcel(dbConDb, query, new ArrayList<>(), targetFileName, templateFileName, sheetName, suppressEmptySheet, loopVariableValues, exchangeSheet);
        } else {
            try ( PreparedStatement loopStatement = dbConDb.prepareStatement(loopQuery)) {
                DatabaseRuntimeInterface.runTrigger(dbConDb, "Before Loop", dbConDb.getDatabaseID(), trigStmt, variableManager, statList);
                ResultSet loopResultSet = loopStatement.executeQuery();

                // Slot 0 holds the target file name and slot 1 the query; slot 2 exists only when
                // a template is used.
                String[] modStrings;
                if (templateFileName == null) {
                    modStrings = new String[2];
                } else {
                    modStrings = new String[3];
                }
                // Each "${string:column}" of a loop column in the query becomes a parameter that is
                // bound to the row's value; parameterNames keeps the columns in placeholder order.
                List<String> parameterNames = new ArrayList<>();
                StringBuffer parameterQuery = new StringBuffer();
                Matcher stringMatcher = Pattern.compile("\\$\\{string:([^}]+)}").matcher(query);
                while (stringMatcher.find()) {
                    for (int colNo = 0; colNo <= loopColumns.getSize() - 1; colNo++) {
                        if (stringMatcher.group(1).equals(dbConDb.identifierToLower(loopColumns.getNameByIndex(colNo)))) {
                            parameterNames.add(stringMatcher.group(1));
                            stringMatcher.appendReplacement(parameterQuery, "?");
                            break;
                        }
                    }
                }
                stringMatcher.appendTail(parameterQuery);
                while (loopResultSet.next()) {
                    // do it for each row
                    iterations = iterations + 1;
                    variableManager.addVariable(new Variable("iteration", "Long", iterations));
                    // Reset all slots from the unmodified inputs on every row, because
                    // replaceVariables overwrites the array in place; otherwise every later row
                    // would reuse the first row's substituted names and query.
                    modStrings[0] = targetFileName;
                    modStrings[1] = parameterQuery.toString();
                    if (templateFileName != null) {
                        modStrings[2] = templateFileName;
                    }

                    // loopColumns is non-null here because a non-empty loop query was resolved
                    // into columns before the real run. Result set columns are 1-based, hence
                    // colNo + 1.
                    for (int colNo = 0; colNo <= loopColumns.getSize() - 1; colNo++) {
                        String columnType = dbConDb.identifierToLower(loopColumns.getColumnTypeByIndex(colNo));
                        String columnName = dbConDb.identifierToLower(loopColumns.getNameByIndex(colNo));
                        String stringValue = loopResultSet.getString(colNo + 1);
                        // The map is reused across rows; each row overwrites the same column-name
                        // keys, so it always holds the current row's values.
                        loopVariableValues.put(columnName, stringValue);
                        // The typed placeholders such as "${date:name}" do not contain "${name}"
                        // as a substring, so this plain replacement leaves them for the calls
                        // below.
                        replaceVariables(modStrings, "${" + columnName + "}", stringValue);

                        if (stringValue == null) {
                            // a NULL value gives NULL in every notation
                            replaceVariables(modStrings, "${date:" + columnName + "}", null);
                            replaceVariables(modStrings, "${timestamp:" + columnName + "}", null);
                        } else if ("date".equals(columnType) || "timestamp".equals(columnType)) {
                            // for date and timestamp values, provide an additional notation
                            Timestamp resultTimestamp = loopResultSet.getTimestamp(colNo + 1);
                            Calendar cal = Calendar.getInstance();
                            // Calendar.getInstance uses the default time zone and locale, so the
                            // fields below are read in that zone.
                            cal.setTime(resultTimestamp);
                            int year = cal.get(Calendar.YEAR);
                            // Example: a March value gives MONTH 2, which is formatted as 03.
                            int month = cal.get(Calendar.MONTH) + 1; // Monate sind 0-basiert
                            int day = cal.get(Calendar.DAY_OF_MONTH);
                            int hour = cal.get(Calendar.HOUR_OF_DAY);
                            int minute = cal.get(Calendar.MINUTE);
                            int second = cal.get(Calendar.SECOND);
                            replaceVariables(modStrings, "${date:" + columnName + "}", String.format("DATE '%4d-%02d-%02d'", year, month, day));
                            replaceVariables(modStrings, "${timestamp:" + columnName + "}", String.format("TIMESTAMP '%4d-%02d-%02d %02d:%02d:%02d'", year, month, day, hour, minute, second));
                        }
                        replaceVariables(modStrings, "${number:" + columnName + "}", stringValue);
                        // Example: value 42 gives 42 for "${number:id}" and '42' for
                        // "${string:id}" in the file names; in the query it is a parameter.
                        replaceVariables(modStrings, "${string:" + columnName + "}", "'" + stringValue + "'");
                    }

                    // Stays null when no template is used.
                    String changedTemplateFileName = null;
                    if (templateFileName != null) {
                        changedTemplateFileName = modStrings[2];
                    }
                    String selectQuery = modStrings[1];
                    List<String> parameters = new ArrayList<>();
                    for (String name : parameterNames) {
                        parameters.add(loopVariableValues.get(name));
                    }
                    String changedTargetFileName = modStrings[0];
                    // do it
                    rowsProcessed = rowsProcessed + runWriteExcel(dbConDb, selectQuery, parameters, changedTargetFileName, changedTemplateFileName, sheetName, suppressEmptySheet, loopVariableValues, exchangeSheet);
                }
                DatabaseRuntimeInterface.runTrigger(dbConDb, "After Loop", dbConDb.getDatabaseID(), trigStmt, variableManager, statList);
                // An empty loop only records an error code; the run still completes and sets
                // rowsProcessed to 0 below.
                if (iterations == 0 && errorIfLoopEmpty) {
                    response.setErrorCode(-119);
                    response.setErrorMessage("The loop query returned no rows.");
                }
                LOGGER.fine("Loop Query end");
            }
        }
        response.setRowsProcessed(rowsProcessed);
        LOGGER.log(Level.FINE, "Before Statistics");
        DatabaseRuntimeInterface.addDatabaseStatistics(dbConDb, response);
        LOGGER.log(Level.FINE, "After Statistics");
    }

    /**
     * The real execution.
     *
     * @param request The request object
     * @return The answer object
     * @throws Exception if an error occurs
     */
    @Override
    public datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception {
        String query;
        LOGGER.log(Level.FINE, "Entering with command " + request.getCommand());
        // Measured from here so convert_duration covers the whole execution, including opening the
        // connection.
        startTime = System.nanoTime();
        response = new datasqillTransformationAnswer(request.getRequestId(),
                0L, // suObjectID
                "Write to Excel Module", // suNameEn
                null, // suNameLo
                0L, // suObjectVersionID
                null, // executionHostName
                -1L, // queryNumber
                null, // resultingStatement
                null);
        trigStmt = request.getTriggerStatementList();
        variableManager = new FmVariableManager(getVariableManager(request));
        List<ObjectDs> sources = request.getAction().getSources();
        // determine the (at most one) Excel template source
        ObjectDs source = null;
        if (sources != null) {
            for (ObjectDs obj : sources) {
                // Only sources of object type 7, the same type as the target lookup below, count
                // as templates. A second one aborts before any file or database work.
                if (obj.getSqtsObjectTypeId().equals(7L)) {
                    if (source == null) {
                        source = obj;
                    } else {
                        response.setErrorCode(-108);
                        response.setErrorMessage("Too many source Excel files given");
                        return response;
                    }
                }
            }
        }

        // check for File-Directory
        Variable varDirectory = variableManager.findVariable("FileDirectory");
        String fileDirectory = null; // file directory as given
        if (varDirectory != null) {
            fileDirectory = (String) varDirectory.getVariableValue();
        }

        // determine the in-file path
        variableManager.addVariable(new Variable("home_directory", "Object", System.getProperty("user.home")));
        String inDirectoryPath;
        if (fileDirectory != null && !fileDirectory.trim().isEmpty()) {
            inDirectoryPath = variableManager.processTemplate(fileDirectory) + "/";
        } else {
            inDirectoryPath = "";
        }

        String templateFileName = null; // default: do not use a template
        if (source != null) {
            // determine the source file name
            String sourceDirectoryName = source.getObjectOwner();

            if (sourceDirectoryName != null && !sourceDirectoryName.isEmpty()) {
                sourceDirectoryName = sourceDirectoryName + "/";
            } else {
                sourceDirectoryName = "";
            }
            String sourceFilenamePatternString = source.getObjectName();

            templateFileName = inDirectoryPath + sourceDirectoryName + sourceFilenamePatternString;
        }

        // get the target object
        ObjectDs target = request.getAction().getSingleTargetObject(7L); // Excel File
        if (target == null) {
            response.setErrorCode(-1);
            response.setErrorMessage("Missing target file or too many targets given");
            return response;
        }

        // determine the out-file path
        String objectOwner = target.getObjectOwner();

        if (objectOwner != null && !objectOwner.isEmpty()) {
            objectOwner = objectOwner + "/";
        } else {
            objectOwner = "";
        }
        // Example: directory "/data", owner "out" and name "r_${id}.xlsx" give
        // "/data/out/r_${id}.xlsx"; the placeholder is filled per loop row.
        String targetFileName = inDirectoryPath + objectOwner + target.getObjectName();

        Long sourceDatabaseId = request.getAction().getSourceServerId(1);
        // -1 is treated as the sources spanning different databases; null means there are none.
        if (sourceDatabaseId != null && sourceDatabaseId != -1) {
            // query selection
            query = request.getAction().getAction().replaceAll("[; \r\n\t]*$", "");

            // clear target directory option
            boolean doDelete = (request.getAction().getAttributesChar("Empty Directory", 'N') == 'Y');

            // Excel sheet name option
            String sheetName = request.getAction().getAttributesString("Excel Sheet", "Tabelle1");

            // Do not save an empty target sheet
            boolean suppressEmptySheet = (request.getAction().getAttributesChar("Suppress Empty Sheet", 'N') == 'Y');

            // Replace existing target sheet
            boolean exchangeSheet = (request.getAction().getAttributesChar("Exchange Sheet", 'N') == 'Y');

            // LoopQuery optional
            String loopQuery = request.getAction().getAttributesString("Loop Query", null);
            // Raise error if loop query returns no rows
            boolean errorIfLoopEmpty = (request.getAction().getAttributesChar("Error if Loop Query empty", 'N') == 'Y');

            if (loopQuery != null) {
                loopQuery = loopQuery.replaceAll("[; \r\n\t]*$", "");
                // A loop query consisting only of semicolons or whitespace counts as absent,
                // giving a single run.
                if (loopQuery.isEmpty()) {
                    loopQuery = null;
                }
            }

            // Validate optional
            boolean doValidate = (request.getAction().getAttributesChar("Do Validate", 'Y') == 'Y');

            // Connect to the source database
            LOGGER.log(Level.FINE, "Before Open Target DB");
            // The connection is closed by try-with-resources. If createConnection returns null,
            // nothing runs and the response is returned without an error code.
            try ( DsProxyConnection dbConSourceDb = DsProxyConnection.createConnection(sourceDatabaseId)) {
                LOGGER.log(Level.FINE, "After Open Target DB");
                if (dbConSourceDb != null) {
                    try {
                        DatabaseRuntimeInterface.setCommonVariables(request, variableManager, dbConSourceDb, null);
                        variableManager.addVariable(new Variable("connection_id", "Long", dbConSourceDb.getDatabaseID()));
                        DatabaseRuntimeInterface.runTrigger(dbConSourceDb, "After Database Open", dbConSourceDb.getDatabaseID(), trigStmt, variableManager, statList);
                        // real run for command "Run", otherwise validation
                        runInLoop(
                                ("Run".equals(request.getCommand())),
                                dbConSourceDb,
                                loopQuery,
                                query,
                                targetFileName,
                                templateFileName,
                                sheetName,
                                doDelete,
                                suppressEmptySheet,
                                exchangeSheet,
                                doValidate,
                                errorIfLoopEmpty);
                    } catch (Exception ex) {
                        // Any failure inside the run or validation is reported as -104; statistics
                        // are still collected below.
                        response.setErrorCode(-104);
                        response.setErrorMessage("Error during Excel generation: " + ex.getMessage());
                        LOGGER.log(Level.SEVERE, Arrays.toString(ex.getStackTrace()));
                    }
                }
            }
            this.convertTime = this.convertTime + (System.nanoTime() - startTime);
            // write statistic
            long hostId = request.getAction().getExecutingHostId();
            // Only non-zero measurements are reported.
            if (memoryUsage != 0L) {
                statList.add(new datasqillStatistic(hostId, "java_memory", memoryUsage));
            }
            if (writeTime != 0L) {
                statList.add(new datasqillStatistic(hostId, "write_duration", writeTime));
            }
            if (convertTime != 0L) {
                statList.add(new datasqillStatistic(hostId, "convert_duration", convertTime));
            }
            if (readTime != 0L) {
                statList.add(new datasqillStatistic(hostId, "read_duration", readTime));
            }
            if (iterations != 0L) {
                statList.add(new datasqillStatistic(hostId, "iterations", iterations));
            }
            if (!statList.isEmpty()) {
                response.setStatistics(statList);
            }
            return response;
        } else {
            // Fehler
            response.setErrorCode(-2);
            if (sourceDatabaseId == null) {
                response.setErrorMessage("Sources databases missing");
            } else {
                response.setErrorMessage("Sources in different databases are not supported");
            }
            return response;
        }
    }

    /**
     * Main method as entry point for stand-alone execution.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        datasqillProgramStart.init(args, new DsModWriteExcel());
    }

}
