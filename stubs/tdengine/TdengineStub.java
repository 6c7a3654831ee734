/*
 * Stand-in for a TDengine server and its JDBC driver: no TDengine runs on these machines, so the
 * example and the tests hand TdUtil this small in-memory database as their DataSource. It answers
 * only what TdUtil calls (getConnection; createStatement, close; executeUpdate, executeQuery;
 * next, getString, getInt) and understands only the statements TdUtil and its callers send:
 * create database, create stable, desc, insert into ... using ... tags ... values, select * from.
 */
package tdengine;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class TdengineStub {
    // 各类型未声明长度时的宽度（字节）
    private static final Map<String, Integer> WIDTHS = new HashMap<>();
    static {
        for (String t : "TIMESTAMP 8,INT 4,BIGINT 8,FLOAT 4,DOUBLE 8,SMALLINT 2,TINYINT 1,BOOL 1,BINARY 0,VARCHAR 0,NCHAR 0,JSON 4095".split(",")) {
            String[] p = t.split(" ");
            WIDTHS.put(p[0], Integer.valueOf(p[1]));
            WIDTHS.put(p[0] + " UNSIGNED", Integer.valueOf(p[1]));
        }
    }
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:`([^`]*)`|([A-Za-z_]\\w*)|([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)|'((?:[^'\\\\]|\\\\.)*)'|([(),.*]))\\s*",
            Pattern.DOTALL);

    private record Field(String name, String type, int length, boolean tag) {}
    private record Stable(List<Field> fields, List<Row> rows) {}
    private record Table(Stable stable, Map<String, Object> tags) {}
    private record Row(Table table, Map<String, Object> columns) {}
    // kind: 0 名称, 1 数字, 2 字符串, 3 标点
    private record Token(int kind, String text) {}

    private final Set<String> databases = new HashSet<>();
    private final Map<String, Stable> stables = new HashMap<>();
    private final Map<String, Table> tables = new HashMap<>();

    private List<Token> tokens;
    private int pos;

    /** A new, empty database. */
    @SuppressWarnings("unchecked")
    public static DataSource dataSource() {
        TdengineStub db = new TdengineStub();
        return proxy(DataSource.class, (method, args) -> {
            if (!method.equals("getConnection")) throw new UnsupportedOperationException(method);
            return proxy(Connection.class, (connMethod, connArgs) -> switch (connMethod) {
                case "createStatement" -> proxy(Statement.class, (stmtMethod, stmtArgs) -> {
                    boolean query = stmtMethod.equals("executeQuery");
                    // Statement close, like every call other than executeQuery and executeUpdate,
                    // throws UnsupportedOperationException here, whereas a JDBC Statement supports
                    // it.
                    if (!query && !stmtMethod.equals("executeUpdate")) throw new UnsupportedOperationException(stmtMethod);
                    Object result = db.run((String) stmtArgs[0]);
                    if (query != result instanceof List) throw new SQLException(stmtMethod + " does not fit: " + stmtArgs[0]);
                    return query ? resultSet((List<Map<String, Object>>) result) : result;
                });
                // Closing a connection does nothing here and the connection keeps working, while a
                // closed JDBC connection throws SQLException on later calls.
                case "close" -> null;
                default -> throw new UnsupportedOperationException(connMethod);
            });
        });
    }

    private interface Handler {
        Object call(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(TdengineStub.class.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> handler.call(method.getName(), args));
    }

    private static ResultSet resultSet(List<Map<String, Object>> rows) {
        int[] cursor = {-1};
        return proxy(ResultSet.class, (method, args) -> {
            if (method.equals("next")) return ++cursor[0] < rows.size();
            Map<String, Object> row = rows.get(cursor[0]);
            // Column labels are matched case-sensitively here, whereas JDBC treats them
            // case-insensitively.
            if (!row.containsKey(args[0])) throw new SQLException("no column " + args[0]);
            Object v = row.get(args[0]);
            return switch (method) {
                case "getString" -> v == null ? null : v.toString();
                case "getInt" -> v == null ? 0 : v instanceof Number n ? n.intValue() : Integer.parseInt(v.toString());
                default -> throw new UnsupportedOperationException(method);
            };
        });
    }

    // 执行一条语句：查询返回行，其余返回写入的行数；语句之间互斥，可多线程调用
    private synchronized Object run(String sql) throws SQLException {
        tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(sql);
        for (int at = 0; at < sql.length(); at = m.end()) {
            if (!m.find(at) || m.start() != at) throw new SQLException("syntax error near: " + sql.substring(at));
            for (int g = 1; g <= 5; g++) {
                if (m.group(g) != null) {
                    String text = g == 4 ? m.group(g).replaceAll("\\\\(.)", "$1") : m.group(g);
                    tokens.add(new Token(g == 1 ? 0 : g - 2, text));
                }
            }
        }
        pos = 0;
        Object result;
        if (accept("create") && accept("database")) {
            boolean ifNotExists = ifNotExists();
            String name = word();
            if (!databases.add(name) && !ifNotExists) throw new SQLException("database exists: " + name);
            result = 0;
        } else if (pos == 1 && accept("stable")) {
            result = createStable();
        } else if (pos == 0 && accept("desc")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Field f : stable(name()).fields) {
                rows.add(Map.of("field", f.name, "type", f.type, "length", f.length, "note", f.tag ? "TAG" : ""));
            }
            result = rows;
        } else if (pos == 0 && accept("insert")) {
            expect("into");
            result = insert();
        } else if (pos == 0 && accept("select")) {
            expect("*");
            expect("from");
            result = select(name());
        } else {
            throw new SQLException("unsupported statement: " + sql);
        }
        if (pos < tokens.size()) throw new SQLException("unexpected: " + tokens.get(pos).text);
        return result;
    }

    private int createStable() throws SQLException {
        boolean ifNotExists = ifNotExists();
        String name = database(name());
        List<Field> fields = new ArrayList<>();
        fields(fields, false);
        expect("tags");
        fields(fields, true);
        if (stables.containsKey(name)) {
            if (ifNotExists) return 0;
            throw new SQLException("stable exists: " + name);
        }
        stables.put(name, new Stable(fields, new ArrayList<>()));
        return 0;
    }

    // (name TYPE [UNSIGNED] [(len)], ...)
    private void fields(List<Field> fields, boolean tag) throws SQLException {
        expect("(");
        do {
            String name = word();
            String type = word().toUpperCase(Locale.ROOT);
            if (accept("unsigned")) type += " UNSIGNED";
            if (!WIDTHS.containsKey(type)) throw new SQLException("unknown type: " + type);
            int length = WIDTHS.get(type);
            if (accept("(")) {
                length = Integer.parseInt(next(1).text);
                expect(")");
            }
            fields.add(new Field(name, type, length, tag));
        } while (accept(","));
        expect(")");
    }

    private int insert() throws SQLException {
        Map<String, Table> created = new HashMap<>();
        List<Row> rows = new ArrayList<>();
        do {
            String name = name();
            expect("using");
            Stable stable = stable(name());
            List<String> tagNames = peek("(") ? names() : names(stable, true);
            expect("tags");
            Map<String, Object> tags = values(stable, tagNames, true);
            List<String> columnNames = peek("(") ? names() : names(stable, false);
            expect("values");
            Table table = tables.containsKey(name) ? tables.get(name) : created.get(name);
            if (table == null) {
                database(name);
                table = new Table(stable, tags);
                created.put(name, table);
            }
            do {
                rows.add(new Row(table, values(table.stable, columnNames, false)));
            } while (peek("("));
        } while (pos < tokens.size());
        // 整条语句解析成功后才写入
        tables.putAll(created);
        // Rows with the same timestamp are both kept here, while TDengine keeps one row per
        // timestamp in a table, with the later write replacing the earlier.
        rows.forEach(row -> row.table.stable.rows.add(row));
        return rows.size();
    }

    private List<Map<String, Object>> select(String name) throws SQLException {
        Table table = tables.get(name);
        Stable stable = table != null ? table.stable : stable(name);
        List<Map<String, Object>> rows = new ArrayList<>();
        // Rows come back in the order they were inserted, not sorted by timestamp as TDengine
        // returns a subtable's rows.
        for (Row r : stable.rows) {
            if (table != null && r.table != table) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            // A subtable's rows carry its tag values here, while select * from a TDengine subtable
            // gives only its data columns.
            stable.fields.forEach(f -> row.put(f.name, (f.tag ? r.table.tags : r.columns).get(f.name)));
            rows.add(row);
        }
        return rows;
    }

    // (v, ...) 按名称对应到超级表的标签或列
    private Map<String, Object> values(Stable stable, List<String> names, boolean tag) throws SQLException {
        Map<String, Object> values = new HashMap<>();
        expect("(");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) expect(",");
            String name = names.get(i);
            Field field = stable.fields.stream().filter(f -> f.name.equals(name) && f.tag == tag).findFirst()
                    .orElseThrow(() -> new SQLException((tag ? "no tag " : "no column ") + name));
            Token t = next(-1);
            // BINARY、VARCHAR 的长度按 UTF-8 字节计，NCHAR 按字符计
            int length = t.kind != 2 ? 0 : field.type.equals("NCHAR") ? t.text.codePointCount(0, t.text.length())
                    : field.type.matches("BINARY|VARCHAR") ? t.text.getBytes(StandardCharsets.UTF_8).length : 0;
            if (length > field.length) throw new SQLException("value too long for " + name + ": " + t.text);
            values.put(name, switch (t.kind) {
                // Values are stored as written, without conversion to the field's type: a number
                // literal becomes a BigDecimal whatever the type, so 8.9 in an INT field reads
                // back as 8.9, where TDengine stores the field's own type.
                case 1 -> new BigDecimal(t.text);
                case 2 -> t.text;
                default -> switch (t.text.toLowerCase(Locale.ROOT)) {
                    case "null" -> null;
                    case "true", "false" -> Boolean.valueOf(t.text);
                    default -> throw new SQLException("bad value: " + t.text);
                };
            });
        }
        expect(")");
        return values;
    }

    private List<String> names() throws SQLException {
        List<String> names = new ArrayList<>();
        expect("(");
        while (!accept(")")) {
            if (!names.isEmpty()) expect(",");
            names.add(word());
        }
        return names;
    }

    private static List<String> names(Stable stable, boolean tag) {
        return stable.fields.stream().filter(f -> f.tag == tag).map(Field::name).toList();
    }

    private Stable stable(String name) throws SQLException {
        Stable stable = stables.get(name);
        if (stable == null) throw new SQLException("table not exists: " + name);
        return stable;
    }

    // 名称所在的数据库须已存在
    private String database(String name) throws SQLException {
        if (!databases.contains(name.substring(0, name.indexOf('.')))) throw new SQLException("database not exists: " + name);
        return name;
    }

    private boolean ifNotExists() throws SQLException {
        if (!accept("if")) return false;
        expect("not");
        expect("exists");
        return true;
    }

    // db.name
    private String name() throws SQLException {
        String db = word();
        expect(".");
        return db + "." + word();
    }

    private String word() throws SQLException {
        return next(0).text;
    }

    // 下一个记号，kind 为 -1 时不限类型
    private Token next(int kind) throws SQLException {
        if (pos >= tokens.size()) throw new SQLException("unexpected end of statement");
        Token t = tokens.get(pos++);
        if (kind >= 0 && t.kind != kind) throw new SQLException("unexpected: " + t.text);
        return t;
    }

    private boolean peek(String text) {
        return pos < tokens.size() && tokens.get(pos).kind != 2 && tokens.get(pos).text.equalsIgnoreCase(text);
    }

    private boolean accept(String text) {
        if (!peek(text)) return false;
        pos++;
        return true;
    }

    private void expect(String text) throws SQLException {
        if (!accept(text)) throw new SQLException("expected " + text + (pos < tokens.size() ? " near " + tokens.get(pos).text : ""));
    }
}
