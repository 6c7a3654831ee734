/*
 * Runs TdUtil against a new in-memory stub for each test, with a six-column, two-tag super table
 * made in setUp. Helpers define a subtable, queue positional rows into it and read every field
 * back as pipe-joined text, which the assertions compare.
 */
package uml.tech.bigdata.sdktdengine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tdengine.TdengineStub;
import uml.tech.bigdata.sdktdengine.pojo.TdTable;

class TdUtilTest {
    /**
     * The first six names are the super table's columns in declared order and the last two are its
     * tags; insert fills them by position and query reads all eight.
     */
    private static final String[] FIELDS = {"ts", "i", "d", "b", "s", "n", "loc", "gid"};

    private TdUtil tdUtil;

    @BeforeEach
    void setUp() {
        tdUtil = TdUtil.build().setDataSource(TdengineStub.dataSource()).setRetry(1L).setSleepMillis(0L);
        tdUtil.executeUpdate("create database db");
        tdUtil.executeUpdate("create stable db.stb (ts TIMESTAMP, i INT, d DOUBLE, b BOOL, s VARCHAR(8), n NCHAR(8)) tags (loc VARCHAR(4), gid INT)");
    }

    private TdTable table(String name, Object loc, Object gid) {
        TdTable table = new TdTable("db", "stb", name);
        table.defineTag("loc", loc);
        table.defineTag("gid", gid);
        for (int i = 0; i < 6; i++) {
            table.defineColumnName(FIELDS[i]);
        }
        tdUtil.defineTable(table);
        return table;
    }

    /**
     * Names past the values given are left out of the map, so insert(6L) sets only ts and the
     * other columns read back as null.
     */
    private void insert(Object... values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            row.put(FIELDS[i], values[i]);
        }
        tdUtil.insertRow(row);
    }

    // 每行各字段的字符串值，以 | 连接
    private List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        tdUtil.executeQuery(sql, resultSet -> {
            try {
                while (resultSet.next()) {
                    List<String> row = new ArrayList<>();
                    for (String field : FIELDS) {
                        row.add(resultSet.getString(field));
                    }
                    // A null field joins as the text null, so a row with only ts set gives
                    // 6|null|null|null|null|null|b|2.
                    rows.add(String.join("|", row));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        return rows;
    }

    @Test
    void defineTableReadsFieldsFromDescOnceASuperTable() {
        TdTable t1 = table("t1", "a", 1);
        assertEquals("TIMESTAMP", t1.getStbFieldDesc().get("ts").getType());
        assertEquals("VARCHAR", t1.getStbFieldDesc().get("s").getType());
        assertEquals(8, t1.getStbFieldDesc().get("s").getLength());
        assertEquals(4, t1.getStbFieldDesc().get("loc").getLength());
        // A second table of the same super table gets the very same field map instance as the
        // first.
        assertSame(t1.getStbFieldDesc(), table("t2", "b", 2).getStbFieldDesc());
    }

    @Test
    void insertRowWritesTypedRowsOfTwoSubTablesWithTheirTags() {
        table("t1", "it's", "1");
        insert(1000L, "7", 2, 1, "a'b\\c", "中'文");
        table("t2", "b", 2.0);
        insert("2026-01-01 00:00:00.000", 8.9, "1.5", "false", "x", null);
        tdUtil.exec();
        // The expected rows show each value converted to its field's type: "7" into INT gives 7, 2
        // into DOUBLE gives 2.0, 1 into BOOL gives true, and 8.9 into INT gives 8. Quotes and the
        // backslash survive the round trip.
        assertEquals(List.of("1000|7|2.0|true|a'b\\c|中'文|it's|1", "2026-01-01 00:00:00.000|8|1.5|false|x|null|b|2"),
                query("select * from db.stb"));
    }

    @Test
    void valuesLongerThanTheirFieldAreWrittenAsNull() {
        table("t1", "abcde", 1);
        insert(1L, 1, 1, true, "123456789", "12345678");
        // VARCHAR 按 UTF-8 字节计长度，NCHAR 按字符计
        table("t2", "中文", 2);
        insert(2L, 2, 2, true, "中文中", "中文中文中文中文");
        tdUtil.exec();
        // abcde is 5 bytes against VARCHAR(4) and 123456789 is 9 against VARCHAR(8), so both
        // become null. 中文 is 6 UTF-8 bytes and 中文中 is 9, also too long, while eight NCHAR
        // characters fit exactly.
        assertEquals(List.of("1|1|1.0|true|null|12345678|null|1", "2|2|2.0|true|null|中文中文中文中文|null|2"),
                query("select * from db.stb"));
    }

    @Test
    void everyRowIsWrittenOnceIntoItsOwnTable() {
        // 语句按 sqlMaxLen 切分，队列满后并行执行
        tdUtil.setSqlMaxLen(160).setSqlQueueSize(2);
        TdTable t1 = table("t1", "a", 1);
        for (long ts = 1; ts <= 5; ts++) {
            insert(ts);
        }
        // With a 160-character limit and a queue of two, four of the five rows are expected to be
        // written before exec, with the fifth still buffered.
        assertEquals(4, query("select * from db.t1").size());
        table("t2", "b", 2);
        insert(6L);
        // 再次定义的表，与前一张表同在一条语句里时
        tdUtil.setSqlMaxLen(256 * 1024);
        tdUtil.defineTable(t1);
        insert(7L);
        tdUtil.exec();
        assertEquals(List.of("1", "2", "3", "4", "5", "7"),
                query("select * from db.t1").stream().map(row -> row.split("\\|")[0]).sorted().toList());
        assertEquals(List.of("6|null|null|null|null|null|b|2"), query("select * from db.t2"));
    }

    @Test
    void executeUpdateGivesUpAfterItsRetriesAndExecuteQueryHandsRowsToItsCallback() {
        // The missing super table makes every attempt fail, so the call returns 0. The second call
        // returns the one row written and creates t1 from its tags.
        assertEquals(0, tdUtil.executeUpdate("insert into db.t1 using db.missing tags ('a', 1) values (1)", 2L, 0L));
        assertEquals(1, tdUtil.executeUpdate("insert into db.t1 using db.stb tags ('a', 1) (ts) values (5)", 2L, 0L));
        assertEquals(List.of("5|null|null|null|null|null|a|1"), query("select * from db.t1"));
    }
}
