// Stand-in for the host framework's database proxy: a plain JDBC connection per database id.
package de.datasqill.dsproxy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;

/**
 * A connection to the database with a given id. The ids are read from a settings file with the
 * properties {@code <id>.url}, {@code <id>.user} and {@code <id>.password}; its path is the system
 * property {@code dsproxy.config}, else {@code dsproxy.properties} in the working directory.
 */
public class DsProxyConnection implements AutoCloseable {

    private final Long databaseId;
    private final Connection connection;

    private DsProxyConnection(Long databaseId, Connection connection) {
        this.databaseId = databaseId;
        this.connection = connection;
    }

    /**
     * Open the connection of a database id.
     *
     * @param databaseId the id of the database in the settings file
     * @return the open connection
     * @throws IOException if the settings file cannot be read
     * @throws SQLException if the id has no settings or the database refuses the connection
     */
    public static DsProxyConnection createConnection(Long databaseId) throws IOException, SQLException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("dsproxy.config", "dsproxy.properties")))) {
            settings.load(in);
        }
        String url = settings.getProperty(databaseId + ".url");
        if (url == null) {
            throw new SQLException("No connection settings for database id " + databaseId);
        }
        return new DsProxyConnection(databaseId, DriverManager.getConnection(url,
                settings.getProperty(databaseId + ".user", ""), settings.getProperty(databaseId + ".password", "")));
    }

    /**
     * @return the database id of this connection
     */
    public Long getDatabaseID() {
        return databaseId;
    }

    /**
     * @param sql the statement
     * @return the prepared statement
     * @throws SQLException if the statement cannot be prepared
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    /**
     * @return a new statement
     * @throws SQLException if the connection is closed
     */
    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    /**
     * The stand-in maps no schemas.
     *
     * @param sql the statement
     * @return the statement unchanged
     */
    public String replaceSchema(String sql) {
        return sql;
    }

    /**
     * @param identifier an identifier as the database reports it
     * @return the identifier in lower case
     */
    public String identifierToLower(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
