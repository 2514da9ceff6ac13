/*
 * Stand-in for the host framework's TemplateTable: a result of column names and rows of strings.
 */
package cms.service.template;

import java.util.ArrayList;
import java.util.List;

public class TemplateTable {

    private final List<String> columns = new ArrayList<>();
    private final List<String[]> rows = new ArrayList<>();

    public TemplateTable() {
    }

    TemplateTable(List<String> columns) {
        this.columns.addAll(columns);
    }

    void addRow(String[] row) {
        rows.add(row);
    }

    public int getRowCount() {
        return rows.size();
    }

    public String[] getColumnNames() {
        return columns.toArray(new String[0]);
    }

    public String getFieldValue(String column, int row) {
        for (int i = 0; i < columns.size(); i++)
            if (columns.get(i).equalsIgnoreCase(column)) return rows.get(row)[i];
        return null;
    }
}
