/*
 * Batches rows into TDengine multi-table insert statements and runs them through a JDBC
 * DataSource. defineTable selects the current table and loads its super table's field description,
 * caching it per database and super table. insertRow formats each row by those field types and
 * appends it to a statement buffer, writing the table's header the first time the table appears in
 * that statement. A statement that would exceed sqlMaxLen is moved to a queue, and when the queue
 * holds sqlQueueSize statements they run in parallel. exec must be called at the end to send the
 * partly filled statement and any queued ones.
 */
package uml.tech.bigdata.sdktdengine.util;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import uml.tech.bigdata.sdktdengine.pojo.TdDesc;
import uml.tech.bigdata.sdktdengine.pojo.TdTable;

public class TdUtil implements Serializable {
    private Log log = LogFactory.get();

    /**
     * Each statement in the buffer starts with this keyword once; table headers and rows follow
     * without repeating it.
     */
    private static final String insertPre = "insert into";
    /**
     * Number of complete statements held before all of them are executed together in parallel.
     */
    private int sqlQueueSize = 10;
    /**
     * The default is 256 * 1024 = 262144 characters, checked before a row is appended to a
     * non-empty buffer.
     */
    private int sqlMaxLen = 256 * 1024;//单条SQL最大长度
    /**
     * Attempts allowed per statement; null means a failed statement is retried without limit.
     */
    private Long retry = null;
    /**
     * Pause after each failed attempt; null means no pause.
     */
    private Long sleepMillis = 5000L;

    private DataSource dataSource;
    private TdTable tdTable;

    /**
     * Completed statements waiting for parallel execution.
     */
    private List<String> sqlQueue = new ArrayList<>();
    /**
     * Statement being filled; it is empty when no statement is in progress.
     */
    private StringBuilder sql = new StringBuilder();
    /**
     * Value tuple of the current row, rebuilt by packageRowSql on every insertRow call.
     */
    private StringBuilder rowSql = new StringBuilder();

    /**
     * Field descriptions keyed by "database.superTable", so each super table is described once per
     * TdUtil instance.
     */
    private Map<String,Map<String, TdDesc>> stbFieldDescCache = new HashMap<>();

    public static TdUtil build(){
        return new TdUtil();
    }

    /**
     * Setters return this, so configuration can be chained after build().
     */
    public TdUtil setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public TdUtil setSqlQueueSize(int sqlQueueSize) {
        this.sqlQueueSize = sqlQueueSize;
        return this;
    }

    public TdUtil setSqlMaxLen(int sqlMaxLen) {
        this.sqlMaxLen = sqlMaxLen;
        return this;
    }

    public TdUtil setRetry(Long retry) {
        this.retry = retry;
        return this;
    }

    public TdUtil setSleepMillis(Long sleepMillis) {
        this.sleepMillis = sleepMillis;
        return this;
    }

    /**
     * Must be called before insertRow for each table switched to; rows always go to the table
     * defined last.
     */
    public void defineTable(TdTable tdTable){
        //获得表定义
        Map<String, TdDesc> stbFieldDesc = stbFieldDescCache.get(StrUtil.format("{}.{}",tdTable.getDatabaseName() , tdTable.getSuperTableName()));
        if(stbFieldDesc != null){
            tdTable.setStbFieldDesc(stbFieldDesc);
        }else{
            // On a cache miss the desc query runs, and each result row becomes a TdDesc built from
            // its field, type, length and note columns.
            executeQuery(StrUtil.format("desc `{}`.`{}`",tdTable.getDatabaseName() , tdTable.getSuperTableName()),resultSet -> {
                try {
                    while (resultSet.next()){
                        String field = resultSet.getString("field");
                        String type = resultSet.getString("type");
                        int length = resultSet.getInt("length");
                        String note = resultSet.getString("note");
                        TdDesc tdDesc = new TdDesc(field, type, length, note);
                        tdTable.addStbFieldDesc(tdDesc);
                    }
                    // Cached only after all rows are read; the cached object is this table's own
                    // map, which later tables of the same super table receive directly.
                    stbFieldDescCache.put(StrUtil.format("{}.{}",tdTable.getDatabaseName() , tdTable.getSuperTableName()),tdTable.getStbFieldDesc());
                } catch (SQLException e) {
                    log.error("获得表描述信息出错 {}", ExceptionUtil.getMessage(e));
                }
            });
        }
        // A table already written earlier in the current statement also gets its header again,
        // because rows always belong to the most recent header.
        tdTable.setAppend(false);//切换到的表需重新写表头
        this.tdTable = tdTable;
    }

    public void insertRow(Map<String, Object> row){
        // The row tuple is built first so that its length can be checked against sqlMaxLen before
        // anything is appended.
        packageRowSql(row);

        if(sql.length() > 0){//已经有语句了
            if(tdTable.isAppend()){//同表的第二条及以后语句
                // E.g. with the default limit, a 262000-character buffer and a 200-character row
                // give 262200 > 262144, so the buffer is queued and a new statement starts with
                // the prefix and this table's header.
                if(sql.length() + rowSql.length() > sqlMaxLen){
                    addSqlToQueue();
                    sql.append(insertPre);
                    sql.append(tdTable.getSql());
                    tdTable.setAppend(true);
                }
                sql.append(rowSql);
            }else{//不同表的第一条语句
                // For a new table the header length counts too, because the header and the row are
                // appended together.
                if(sql.length() + tdTable.getSql().length() + rowSql.length() > sqlMaxLen){
                    addSqlToQueue();
                    // After the flush only the prefix is written here; the header follows on the
                    // shared path below.
                    sql.append(insertPre);
                }
                sql.append(tdTable.getSql());
                tdTable.setAppend(true);
                sql.append(rowSql);
            }
        }else{//第一次添加SQL
            // An empty buffer starts a new statement with the prefix, the header and the row.
            sql.append(insertPre);
            sql.append(tdTable.getSql());
            tdTable.setAppend(true);
            sql.append(rowSql);
        }
    }

    // 转义字符串字面量中的反斜杠和单引号
    private static String escape(Object value){
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    private void packageRowSql(Map<String, Object> row){
        rowSql.setLength(0);//清空旧数据
        rowSql.append("(");
        boolean b = false;
        // Values follow the table's column-name order, matching the column list in the header; a
        // column absent from the row map is written as null.
        for (String columnName : tdTable.getColumnNames()) {
            if(b){
                rowSql.append(",");
            }
            b = true;

            Object columnValue = row.get(columnName);
            if(columnValue == null){
                rowSql.append("null");
            }else{
                // Each type is formatted the same way as tag values in TdTable.getSql, e.g. a
                // Timestamp becomes its epoch milliseconds and a BOOL its converted true or false.
                switch (tdTable.getStbFieldDesc().get(columnName).getType()) {
                    case "TIMESTAMP"://当作 bigint
                        if(columnValue instanceof Long){
                            rowSql.append(columnValue);
                        }else if(columnValue instanceof String){
                            rowSql.append(StrUtil.format("'{}'", escape(columnValue)));
                        }else if(columnValue instanceof Timestamp){
                            rowSql.append(((Timestamp)columnValue).getTime());
                        }else{
                            rowSql.append(Convert.toLong(columnValue));
                        }
                        break;
                    case "INT":
                    case "INT UNSIGNED":
                        rowSql.append(Convert.toInt(columnValue));
                        break;
                    case "BIGINT":
                    case "BIGINT UNSIGNED":
                        rowSql.append(Convert.toLong(columnValue));
                        break;
                    case "FLOAT":
                        rowSql.append(Convert.toFloat(columnValue));
                        break;
                    case "DOUBLE":
                        rowSql.append(Convert.toDouble(columnValue));
                        break;
                    case "BINARY":
                    case "NCHAR":
                    case "VARCHAR":
                        // NCHAR counts characters and the other string types count UTF-8 bytes; an
                        // oversized value is written as null and reported, so the row is still
                        // inserted.
                        if(("NCHAR".equals(tdTable.getStbFieldDesc().get(columnName).getType()) ? ObjectUtil.length(columnValue) : StrUtil.utf8Bytes(String.valueOf(columnValue)).length) > tdTable.getStbFieldDesc().get(columnName).getLength()){//BINARY、VARCHAR 按字节计长度
                            rowSql.append("null");
                            String err = StrUtil.format("{} 的值超出类型 {} 的最大范围 {}，值为 {}",columnName,tdTable.getStbFieldDesc().get(columnName).getType(),tdTable.getStbFieldDesc().get(columnName).getLength(),columnValue);
                            log.error(err);
                            System.out.println(err);
                            break;
                        }
                        rowSql.append(StrUtil.format("'{}'", escape(columnValue)));
                        break;
                    case "SMALLINT":
                    case "SMALLINT UNSIGNED":
                        rowSql.append(Convert.toShort(columnValue));
                        break;
                    case "TINYINT":
                    case "TINYINT UNSIGNED":
                        rowSql.append(Convert.toByte(columnValue));
                        break;
                    case "BOOL":
                        rowSql.append(Convert.toBool(columnValue));
                        break;
                    case "JSON":
                        rowSql.append(StrUtil.format("'{}'", escape(columnValue)));
                        break;
                    default:
                        rowSql.append(StrUtil.format("'{}'", escape(columnValue)));
                        break;
                }
            }

        }

        rowSql.append(")");
    }

    /**
     * Moves the current statement to the queue and empties the buffer; reaching sqlQueueSize (10
     * by default) runs the whole queue.
     */
    private void addSqlToQueue(){
        sqlQueue.add(sql.toString());
        sql.setLength(0);//清空旧数据
        if(sqlQueue.size() >= sqlQueueSize){
            parallelExec();
        }
    }

    private void parallelExec(){
        // Each statement goes through executeUpdate with its own connection and its own retry
        // count; the queue is cleared only after every statement has either succeeded or been
        // given up.
        sqlQueue.parallelStream().forEach(sql -> executeUpdate(sql));
        sqlQueue.clear();
    }

    /**
     * Sends the remaining partial statement and every queued statement; without this call, rows
     * buffered since the queue last filled are never sent.
     */
    public void exec(){
        if(sql.length() > 0){//还有数据 进行执行
            sqlQueue.add(sql.toString());
            sql.setLength(0);//清空旧数据
        }

        if(sqlQueue.size()>0){
            parallelExec();
        }
    }

    public int executeUpdate(String sql){
        // Uses this instance's retry and pause settings.
        return executeUpdate(sql,retry,sleepMillis);
    }

    public int executeUpdate(String sql,Long retry,Long sleepMillis){
        while (true){
            // retry is a local copy, so counting it down changes neither the instance setting nor
            // other parallel calls. It is checked before each attempt: retry 3 allows three
            // attempts and then returns 0, retry 0 returns 0 without trying, and null loops until
            // the statement succeeds.
            if(retry != null){
                if(retry-- <= 0){
                    String err = StrUtil.format("重试后，依然失败，抛弃当前语句 {}", sql);
                    log.error(err);
                    System.out.println(err);
                    return 0;
                }
            }

            // Try-with-resources closes the connection after every attempt, whether it succeeded
            // or failed.
            try(
                    Connection conn = dataSource.getConnection();
            ) {
                Statement stmt = conn.createStatement();
                // Returns the update count from the first successful attempt.
                return stmt.executeUpdate(sql);
            } catch (Exception e) {
                // Any exception is logged with its statement, and after the optional pause the
                // loop tries again.
                String err = StrUtil.format("异常信息：{} 异常SQL：{}", ExceptionUtil.getMessage(e), sql);
                log.error(err);
                System.out.println(err);
                if(sleepMillis != null){
                    ThreadUtil.safeSleep(sleepMillis);
                }
            }
        }
    }

    public void executeQuery(String sql, ResultSetCallback callback){
        executeQuery(sql, callback,retry,sleepMillis);
    }

    public void executeQuery(String sql, ResultSetCallback callback, Long retry,Long sleepMillis){
        while (true){
            if(retry != null){
                // Giving up returns without calling the callback, so the caller receives no rows.
                if(retry-- <= 0){
                    String err = StrUtil.format("重试后，依然失败，抛弃当前语句 {}", sql);
                    log.error(err);
                    System.out.println(err);
                    return;
                }
            }

            try(
                    Connection conn = dataSource.getConnection();
            ) {
                Statement stmt = conn.createStatement();
                ResultSet resultSet = stmt.executeQuery(sql);
                // The callback runs inside the try block, so it must read the ResultSet before the
                // connection closes; an exception thrown by the callback also counts as a failed
                // attempt, and the query is run again.
                callback.exec(resultSet);
                return;
            } catch (Exception e) {
                String err = StrUtil.format("异常信息：{} 异常SQL：{}",ExceptionUtil.getMessage(e),sql);
                log.error(err);
                System.out.println(err);
                if(sleepMillis != null){
                    ThreadUtil.safeSleep(sleepMillis);
                }
            }
        }
    }
}
