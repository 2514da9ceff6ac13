/*
 * Stand-in for the host framework's TemplateQuery: builds the beans' SQL and runs it on the H2 database
 * named by database.properties (one connection for the process, opened on first use). It holds one SQL
 * text and the values bound to its ? marks, in order; the building methods add their values to that list.
 */
package cms.service.template;

import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class TemplateQuery {

    protected static Log logger = LogFactory.getLog(TemplateQuery.class);

    private static final Set<String> OPERATORS = Set.of("=", "<>", "<", ">", "<=", ">=", "like");
    // Oracle's outer-join mark: x(+)
    private static final Pattern OUTER_MARK = Pattern.compile("([A-Za-z_][\\w.]*)\\s*\\(\\+\\)");
    private static Connection connection;

    private String query;
    private final List<String> values = new ArrayList<>();
    private String userName;
    private int startRow;
    private int numRows;
    private String objId;
    private TemplateTable tableData = new TemplateTable();

    public void setQuery(String query) { this.query = query; }

    public String getQuery() { return query; }

    public void setUserName(String userName) { this.userName = userName; }

    public void setStartRow(int startRow) { this.startRow = startRow; }

    public void setNumRows(int numRows) { this.numRows = numRows; }

    public String getObjId() { return objId; }

    public TemplateTable getTableData() { return tableData; }

    // the host's search text: field|operator|value|field|operator|value...
    public String[] getArrayData(String searchdata) {
        return TemplateUtility.isEmptyValue(searchdata) ? new String[0] : searchdata.split("\\|", -1);
    }

    public String makeSQL(String table, String[] criteria, String[] column, String[] datatype) {
        return makeSelect(table, criteria, column, null);
    }

    public String makeTableSelect(String table, String field, String operator, String value, String[] column, String[] datatype) {
        return makeSelect(table, new String[] {field, operator, value}, column, null);
    }

    public String makeObjectFilterSQL(String table, String[] criteria, String[] column, String[] datatype, String filter) {
        return makeSelect(table, criteria, column, filter);
    }

    public String makeTableSelectObjectFilter(String table, String field, String operator, String value, String[] column,
                                              String[] datatype, String filter) {
        return makeSelect(table, new String[] {field, operator, value}, column, filter);
    }

    public String makeChildSql(String parent, String child, String relfield, String pid, String[] column, String[] datatype) {
        return makeSelect(child, new String[] {relfield, "=", pid}, column, null);
    }

    public String makeChildObjectFilterSql(String parent, String child, String relfield, String pid, String[] column,
                                           String[] datatype, String filter) {
        return makeSelect(child, new String[] {relfield, "=", pid}, column, filter);
    }

    // filter: "extra columns@tables@where [order by ...]"; a refused search leaves no query
    private String makeSelect(String table, String[] criteria, String[] column, String filter) {
        query = "";
        if (criteria.length % 3 != 0) return query;
        List<String> where = new ArrayList<>();
        List<String> bound = new ArrayList<>();
        for (int i = 0; i < criteria.length; i += 3) {
            String field = criteria[i].trim(), operator = criteria[i + 1].trim().toLowerCase();
            if (!field.matches("[A-Za-z_]\\w*") || !OPERATORS.contains(operator)) {
                logger.warn("search refused: " + field + " " + operator);
                return query;
            }
            where.add(operator.equals("like") ? "upper(" + table + "." + field + ") like upper(?)"
                                              : table + "." + field + " " + operator + " ?");
            bound.add(criteria[i + 2]);
        }
        String[] part = Arrays.copyOf((filter == null ? "" : filter).split("@", 3), 3);
        List<String> columns = new ArrayList<>();
        for (String c : column) columns.add(table + "." + c.trim());
        if (!TemplateUtility.isEmptyValue(part[0])) columns.add(part[0].trim());
        List<String> tables = new ArrayList<>();
        for (String t : (part[1] == null ? "" : part[1]).split(","))
            if (!t.isBlank()) tables.add(t.trim());
        if (tables.stream().noneMatch(table::equalsIgnoreCase)) tables.add(0, table);
        String conditions = part[2] == null ? "" : part[2];
        String order = table + ".Name";
        int at = conditions.toLowerCase().lastIndexOf("order by");
        if (at >= 0) {
            order = conditions.substring(at + 8).trim();
            conditions = conditions.substring(0, at);
        }
        Map<String, List<String>> outerTables = new LinkedHashMap<>();
        for (String condition : conditions.split("(?i)\\s+and\\s+")) {
            if (condition.isBlank()) continue;
            Matcher mark = OUTER_MARK.matcher(condition);
            if (!mark.find()) {
                where.add(condition.trim());
                continue;
            }
            String x = mark.group(1);
            String outer = x.contains(".") ? x.substring(0, x.indexOf('.')) : x.split("2")[0];
            tables.removeIf(outer::equalsIgnoreCase);
            outerTables.computeIfAbsent(outer.toLowerCase(), t -> new ArrayList<>()).add(condition.replace("(+)", "").trim());
        }
        // an outer table joins once, on all of its marked conditions
        StringBuilder joins = new StringBuilder();
        outerTables.forEach((outer, on) -> joins.append(" left join ").append(outer).append(" on ").append(String.join(" and ", on)));
        query = "select " + String.join(",", columns) + " from " + String.join(" cross join ", tables) + joins
              + (where.isEmpty() ? "" : " where " + String.join(" and ", where)) + " order by " + order;
        values.addAll(bound);
        return query;
    }

    // insert statements for the records in xml: <Table><row><Column>value</Column>...</row>...</Table>
    public String makeBulkSQL(boolean isparent, String xml, String relfield, String username, String groupuser) {
        String table;
        List<Map<String, String>> records = new ArrayList<>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                                 .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            table = root.getTagName();
            for (Element row : elements(root)) {
                Map<String, String> record = new LinkedHashMap<>();
                record.put("ObjId", null);
                String id = null;
                for (Element field : elements(row)) {
                    String name = field.getTagName(), text = field.getTextContent();
                    if (name.equalsIgnoreCase("ObjId")) id = text.trim();
                    else if (!name.equalsIgnoreCase("UserName") && !name.equalsIgnoreCase("GroupUser")
                             && (isparent || !name.equalsIgnoreCase(relfield)))
                        record.put(name, text.isEmpty() ? null : text);
                }
                record.put("ObjId", TemplateUtility.isPlainId(id) ? id : UUID.randomUUID().toString().replace("-", ""));
                record.put("UserName", username);
                record.put("GroupUser", groupuser);
                if (!isparent) record.put(relfield, objId);
                records.add(record);
            }
        } catch (Exception e) {
            logger.error("cannot read the xml: " + e.getMessage());
            return isparent ? null : "";
        }
        if (isparent) {
            for (Map<String, String> record : records)
                if (isDuplicate(table, record, relfield)) return null;
            objId = records.isEmpty() ? null : records.get(0).get("ObjId");
        }
        StringBuilder sql = new StringBuilder(isparent ? "begin" : "");
        List<String> columns = new ArrayList<>();
        for (Map<String, String> record : records) {
            sql.append("\n\t\tinsert into ").append(table).append(" (").append(String.join(",", record.keySet()))
               .append(") values (").append(String.join(",", Collections.nCopies(record.size(), "?"))).append(");");
            values.addAll(record.values());
            for (String name : record.keySet())
                if (columns.stream().noneMatch(name::equalsIgnoreCase)) columns.add(name);
        }
        tableData = new TemplateTable(columns);
        for (Map<String, String> record : records) {
            String[] row = new String[columns.size()];
            for (int i = 0; i < row.length; i++) row[i] = valueOf(record, columns.get(i));
            tableData.addRow(row);
        }
        return sql.toString();
    }

    // a record of the table with the same Name (and, when the record carries relfield, the same relation)
    private static boolean isDuplicate(String table, Map<String, String> record, String relfield) {
        String name = valueOf(record, "Name");
        if (name == null) return false;
        String sql = "select ObjId from " + table + " where upper(trim(Name)) = upper(trim(?))";
        String relation = TemplateUtility.isEmptyValue(relfield) ? null : valueOf(record, relfield);
        if (relation == null) return exists(sql, name);
        return exists(sql + " and " + relfield + " = ?", name, relation);
    }

    public String removeSql(String table, String id, String[] childtabs, String groupuser) {
        if (TemplateUtility.isEmptyValue(id)) return "";
        if (!TemplateUtility.isEmptyValue(groupuser)
            && !exists("select ObjId from " + table + " where ObjId = ? and GroupUser = ?", id, groupuser)) return "";
        StringBuilder sql = new StringBuilder("begin");
        for (String child : childtabs == null ? new String[0] : childtabs) {
            if (TemplateUtility.isEmptyValue(child)) continue;
            sql.append("\n\t\tdelete from ").append(child).append(" where ").append(child).append("2").append(table).append(" = ?;");
            values.add(id);
        }
        sql.append("\n\t\tdelete from ").append(table).append(" where ObjId = ?;\n\t end;");
        values.add(id);
        return sql.toString();
    }

    private static boolean exists(String sql, String... args) {
        TemplateQuery check = new TemplateQuery();
        check.query = sql;
        check.values.addAll(Arrays.asList(args));
        return check.getTableResultset().getRowCount() > 0;
    }

    // runs the text: a select gives its rows, a begin ... end; block or another statement the rows it changed
    public TemplateTable getTableResultset() {
        if (TemplateUtility.isEmptyValue(query)) return new TemplateTable();
        String text = query.trim();
        try {
            Connection c = connection();
            if (text.regionMatches(true, 0, "select", 0, 6)) return select(c, text);
            if (!text.regionMatches(true, 0, "begin", 0, 5)) return changed(update(c, text, values));
            String body = text.substring(5).trim();
            if (body.toLowerCase().endsWith("end;")) body = body.substring(0, body.length() - 4);
            int count = 0, next = 0;
            c.setAutoCommit(false);
            try {
                for (String statement : body.split(";")) {
                    if (statement.isBlank()) continue;
                    int marks = statement.length() - statement.replace("?", "").length();
                    count += update(c, statement, values.subList(next, next + marks));
                    next += marks;
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
            return changed(count);
        } catch (SQLException e) {
            logger.error(e.getMessage() + " in: " + query);
            return new TemplateTable();
        }
    }

    private TemplateTable select(Connection c, String text) throws SQLException {
        try (PreparedStatement ps = prepare(c, text, values); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) columns.add(meta.getColumnLabel(i));
            TemplateTable table = new TemplateTable(columns);
            for (int skipped = 0; skipped < startRow && rs.next(); skipped++) ;
            while ((numRows <= 0 || table.getRowCount() < numRows) && rs.next()) {
                String[] row = new String[columns.size()];
                for (int i = 0; i < row.length; i++) row[i] = rs.getString(i + 1);
                table.addRow(row);
            }
            return table;
        }
    }

    private static int update(Connection c, String statement, List<String> args) throws SQLException {
        try (PreparedStatement ps = prepare(c, statement, args)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, List<String> args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.size(); i++) ps.setString(i + 1, args.get(i));
        return ps;
    }

    private static TemplateTable changed(int count) {
        TemplateTable table = new TemplateTable(List.of("changed"));
        if (count > 0) table.addRow(new String[] {String.valueOf(count)});
        return table;
    }

    private static String valueOf(Map<String, String> record, String column) {
        for (Map.Entry<String, String> entry : record.entrySet())
            if (entry.getKey().equalsIgnoreCase(column)) return entry.getValue();
        return null;
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) list.add((Element) n);
        return list;
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            Properties settings = new Properties();
            try (InputStream in = TemplateQuery.class.getResourceAsStream("/database.properties")) {
                settings.load(in);
            } catch (Exception e) {
                throw new SQLException("cannot read database.properties", e);
            }
            connection = DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"),
                                                     settings.getProperty("password"));
        }
        return connection;
    }
}
