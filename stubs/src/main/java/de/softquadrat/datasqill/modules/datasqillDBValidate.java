// Stand-in for the host framework's statement validator.
package de.softquadrat.datasqill.modules;

import de.datasqill.dsproxy.DsProxyConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates statements by preparing them, and records the tables they read.
 */
public class datasqillDBValidate {

    private static final Pattern TABLE_PATTERN = Pattern.compile("(?i)\\b(?:from|join)\\s+([\\w.$\"]+)");

    /**
     * Prepare a statement on the connection.
     *
     * @param con the connection
     * @param answer the answer: its resulting statement on success, its error otherwise
     * @param sql the statement
     * @return true if the statement parses
     */
    public static boolean validateSQLStatement(DsProxyConnection con, datasqillTransformationAnswer answer, String sql) {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            answer.setResultingStatement(sql);
            return true;
        } catch (SQLException ex) {
            answer.setErrorCode(-ex.getErrorCode());
            answer.setErrorMessage(ex.getMessage());
            return false;
        }
    }

    /**
     * Record in the answer the table names that follow FROM and JOIN in a statement.
     *
     * @param con the connection
     * @param answer the answer
     * @param sql the statement
     */
    public static void updateStatementDependency(DsProxyConnection con, datasqillTransformationAnswer answer, String sql) {
        Matcher matcher = TABLE_PATTERN.matcher(sql);
        while (matcher.find()) {
            answer.getDependencies().add(matcher.group(1));
        }
    }
}
