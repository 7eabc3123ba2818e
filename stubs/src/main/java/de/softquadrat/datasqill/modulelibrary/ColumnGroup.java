// Stand-in for the host framework: the columns of a query.
package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The column labels and type names of a query, as its result set metadata reports them.
 */
public class ColumnGroup {

    private final List<String> names = new ArrayList<>();
    private final List<String> types = new ArrayList<>();

    /**
     * Read the columns of a query without running it.
     *
     * @param con the connection
     * @param query the query
     * @throws SQLException if the query cannot be prepared
     */
    public ColumnGroup(DsProxyConnection con, String query) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ResultSetMetaData meta = ps.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i));
                types.add(meta.getColumnTypeName(i));
            }
        }
    }

    /**
     * @return the number of columns
     */
    public int getSize() {
        return names.size();
    }

    /**
     * @param index 0-based column index
     * @return the column label
     */
    public String getNameByIndex(int index) {
        return names.get(index);
    }

    /**
     * @param index 0-based column index
     * @return the column type name
     */
    public String getColumnTypeByIndex(int index) {
        return types.get(index);
    }
}
