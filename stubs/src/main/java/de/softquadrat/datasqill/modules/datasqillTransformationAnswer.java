// Stand-in for the host framework: the answer of a module to a request.
package de.softquadrat.datasqill.modules;

import java.util.ArrayList;
import java.util.List;

/**
 * What a module gives back: error code and message, rows processed, the resulting statement, the
 * statement dependencies and the statistics.
 */
public class datasqillTransformationAnswer {

    private final Long requestId;
    private final String name;
    private long errorCode = 0L;
    private String errorMessage;
    private String resultingStatement;
    private int rowsProcessed;
    private final List<String> dependencies;
    private List<datasqillStatistic> statistics = new ArrayList<>();

    /**
     * @param requestId the request id
     * @param objectId the module's object id (not kept by the stand-in)
     * @param name the module's name
     * @param localName the module's local name (not kept by the stand-in)
     * @param objectVersionId the module's version id (not kept by the stand-in)
     * @param executionHostName the host name (not kept by the stand-in)
     * @param queryNumber the query number (not kept by the stand-in)
     * @param resultingStatement the resulting statement
     * @param dependencies the statement dependencies, or null for none yet
     */
    public datasqillTransformationAnswer(Long requestId, long objectId, String name, String localName,
            long objectVersionId, String executionHostName, long queryNumber, String resultingStatement,
            List<String> dependencies) {
        this.requestId = requestId;
        this.name = name;
        this.resultingStatement = resultingStatement;
        this.dependencies = dependencies == null ? new ArrayList<>() : dependencies;
    }

    /**
     * @param errorCode 0 for success, negative for an error
     */
    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @return the error code
     */
    public long getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorMessage the error message
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return the resulting statement
     */
    public String getResultingStatement() {
        return resultingStatement;
    }

    /**
     * @param resultingStatement the resulting statement
     */
    public void setResultingStatement(String resultingStatement) {
        this.resultingStatement = resultingStatement;
    }

    /**
     * @return the rows processed
     */
    public int getRowsProcessed() {
        return rowsProcessed;
    }

    /**
     * @param rowsProcessed the rows processed
     */
    public void setRowsProcessed(int rowsProcessed) {
        this.rowsProcessed = rowsProcessed;
    }

    /**
     * @return the statement dependencies (table names)
     */
    public List<String> getDependencies() {
        return dependencies;
    }

    /**
     * @param statistics the statistics
     */
    public void setStatistics(List<datasqillStatistic> statistics) {
        this.statistics = statistics;
    }

    @Override
    public String toString() {
        return "Answer of " + name + " to request " + requestId + "\n"
                + "Error code: " + errorCode + "\n"
                + "Error message: " + errorMessage + "\n"
                + "Rows processed: " + rowsProcessed + "\n"
                + "Resulting statement: " + resultingStatement + "\n"
                + "Dependencies: " + dependencies + "\n"
                + "Statistics: " + statistics;
    }
}
