/*
 * Runs a full write-then-read cycle against a fresh in-memory stub. It creates the power database
 * and the meters super table, defines two subtables with their own tags, and buffers three rows
 * for each. It then flushes them with exec and prints every row of the super table with its tag
 * values. Each insertRow goes to the table passed to defineTable just before it, so that define
 * call must precede the table's rows.
 */
package uml.tech.bigdata.sdktdengine;

import cn.hutool.core.util.StrUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import tdengine.TdengineStub;
import uml.tech.bigdata.sdktdengine.pojo.TdTable;
import uml.tech.bigdata.sdktdengine.util.TdUtil;

// README 的示例：在 TDengine 替身上批量写入两张子表，再查询出来
public class TdUtilExample {

    public static void main(String[] args) {
        TdUtil tdUtil = TdUtil.build().setDataSource(TdengineStub.dataSource());
        tdUtil.executeUpdate("create database if not exists power");
        tdUtil.executeUpdate("create stable if not exists power.meters (ts TIMESTAMP, current FLOAT, voltage INT) tags (location VARCHAR(64), group_id INT)");

        TdTable d1001 = new TdTable("power", "meters", "d1001");
        d1001.defineTag("location", "California.SanFrancisco");
        d1001.defineTag("group_id", 2);
        TdTable d1002 = new TdTable("power", "meters", "d1002");
        d1002.defineTag("location", "California.LosAngeles");
        d1002.defineTag("group_id", 3);
        for (TdTable table : new TdTable[]{d1001, d1002}) {
            table.defineColumnName("ts");
            table.defineColumnName("current");
            table.defineColumnName("voltage");
            tdUtil.defineTable(table);
            for (int i = 0; i < 3; i++) {
                Map<String, Object> row = new HashMap<>();
                // Rows are one second apart: i = 0, 1, 2 give ts 1700000000000, 1700000001000 and
                // 1700000002000, current 10.0, 10.5 and 11.0, and voltage 219 to 221.
                row.put("ts", 1700000000000L + i * 1000);
                row.put("current", 10 + i * 0.5);
                row.put("voltage", 219 + i);
                tdUtil.insertRow(row);
            }
        }
        // Rows still buffered are written only here, so the query below must come after exec.
        tdUtil.exec();

        tdUtil.executeQuery("select * from power.meters", resultSet -> {
            try {
                while (resultSet.next()) {
                    System.out.println(StrUtil.format("ts={} current={} voltage={} location={} group_id={}",
                            resultSet.getString("ts"), resultSet.getString("current"), resultSet.getString("voltage"),
                            resultSet.getString("location"), resultSet.getString("group_id")));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
