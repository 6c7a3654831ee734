/*
 * Describes one TDengine child table of a super table and builds the header of an insert statement
 * for it. Callers register tag values and column names, and TdUtil supplies the super table's
 * field descriptions. getSql then builds, once, a fragment of the form `db`.`table` using
 * `db`.`stable` (tags) tags (values) (columns) values, and row tuples are appended after it. Tag
 * values are formatted by the field types in those descriptions, so the descriptions must be set
 * before the first getSql call. The isAppend flag records whether the header has already been
 * written into the current statement.
 */
package uml.tech.bigdata.sdktdengine.pojo;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class TdTable implements Serializable {
    private Log log = LogFactory.get();

    private String databaseName;
    private String superTableName;
    private String tableName;

    /**
     * Tag names in insertion order; the header writes names and values in this same order, and
     * defining a tag again keeps its first position but replaces the value.
     */
    private Map<String,Object> tags = new LinkedHashMap<>();
    /**
     * Column names in insertion order, which is also the order TdUtil writes each row's values; a
     * repeated name is ignored.
     */
    private Set<String> columnNames = new LinkedHashSet<>();

    /**
     * Cached header; it stays empty until the first getSql call, after which later tag or column
     * definitions no longer appear in it.
     */
    private StringBuilder sql = new StringBuilder();
    /**
     * Super table field descriptions keyed by field name; they supply the type and length used to
     * format each tag value.
     */
    private Map<String, TdDesc> stbFieldDesc = new HashMap<>();

    /**
     * True once this table's header has been written into TdUtil's current statement, so further
     * rows need only their value tuples.
     */
    private boolean isAppend;

    public TdTable(String databaseName,String superTableName,String tableName){
        this.databaseName = databaseName;
        this.superTableName = superTableName;
        this.tableName = tableName;
    }

    public void defineTag(String tagName,Object tagValue){
        tags.put(tagName,tagValue);
    }

    public void defineColumnName(String columnName){
        columnNames.add(columnName);
    }

    // 转义字符串字面量中的反斜杠和单引号
    private static String escape(Object value){
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; e.g. a\b'c becomes a\\b\'c.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    public StringBuilder getSql() {
        // The header is built only on the first call, and later calls return the same builder.
        if(sql.length() == 0){
            // Tag names are back-quoted and comma-joined, e.g. tags a and b give (`a`,`b`).
            sql.append(StrUtil.format(" `{}`.`{}` using `{}`.`{}` ({}) tags ",
                    databaseName, tableName,
                    databaseName, superTableName, CollUtil.join(tags.keySet().stream().map(s -> StrUtil.format("`{}`", s)).collect(Collectors.toList()), ",")));
            sql.append("(");
            // A lambda cannot reassign a local boolean, so an AtomicBoolean marks that every value
            // after the first needs a leading comma.
            AtomicBoolean b = new AtomicBoolean(false);
            tags.forEach((tagName,tagValue) -> {
                if(b.get()){
                    sql.append(",");
                }
                b.set(true);

                // A null tag is written as the literal null whatever its type.
                if(tagValue == null){
                    sql.append("null");
                }else{
                    switch (stbFieldDesc.get(tagName).getType()) {
                        // A Long is written as an epoch number, a String as a quoted literal, a
                        // Timestamp as its epoch milliseconds, and anything else is converted to a
                        // long.
                        case "TIMESTAMP"://当作 bigint
                            if(tagValue instanceof Long){
                                sql.append(tagValue);
                            }else if(tagValue instanceof String){
                                sql.append(StrUtil.format("'{}'", escape(tagValue)));
                            }else if(tagValue instanceof Timestamp){
                                sql.append(((Timestamp)tagValue).getTime());
                            }else{
                                sql.append(Convert.toLong(tagValue));
                            }
                            break;
                        case "INT":
                        case "INT UNSIGNED":
                            sql.append(Convert.toInt(tagValue));
                            break;
                        case "BIGINT":
                        case "BIGINT UNSIGNED":
                            sql.append(Convert.toLong(tagValue));
                            break;
                        case "FLOAT":
                            sql.append(Convert.toFloat(tagValue));
                            break;
                        case "DOUBLE":
                            sql.append(Convert.toDouble(tagValue));
                            break;
                        case "BINARY":
                        case "NCHAR":
                        case "VARCHAR":
                            // NCHAR length is counted in characters and the other two types in
                            // UTF-8 bytes; e.g. a two-character Chinese string counts 2 for NCHAR
                            // but 6 for VARCHAR, so with a declared length of 4 only VARCHAR
                            // rejects it.
                            if(("NCHAR".equals(stbFieldDesc.get(tagName).getType()) ? ObjectUtil.length(tagValue) : StrUtil.utf8Bytes(String.valueOf(tagValue)).length) > stbFieldDesc.get(tagName).getLength()){//BINARY、VARCHAR 按字节计长度
                                // An oversized value becomes null instead of failing the
                                // statement, and the error is logged and printed.
                                sql.append("null");
                                String err = StrUtil.format("{} 的值超出类型 {} 的最大范围 {}，值为 {}",tagName,stbFieldDesc.get(tagName).getType(),stbFieldDesc.get(tagName).getLength(),tagValue);
                                log.error(err);
                                System.out.println(err);
                                break;
                            }
                            sql.append(StrUtil.format("'{}'", escape(tagValue)));
                            break;
                        case "SMALLINT":
                        case "SMALLINT UNSIGNED":
                            sql.append(Convert.toShort(tagValue));
                            break;
                        case "TINYINT":
                        case "TINYINT UNSIGNED":
                            sql.append(Convert.toByte(tagValue));
                            break;
                        case "BOOL":
                            sql.append(Convert.toBool(tagValue));
                            break;
                        case "JSON":
                            sql.append(StrUtil.format("'{}'", escape(tagValue)));
                            break;
                        default:
                            // Types not listed are written as escaped quoted strings, the same as
                            // JSON.
                            sql.append(StrUtil.format("'{}'", escape(tagValue)));
                            break;
                    }
                }

            });
            sql.append(") ");

            // The column list follows the tag values, and the trailing " values " lets row tuples
            // such as (1,2)(3,4) be appended directly.
            sql.append("(");
            sql.append(CollUtil.join(columnNames.stream().map(s ->StrUtil.format("`{}`",s)).collect(Collectors.toList()),","));
            sql.append(")");
            sql.append(" values ");
        }

        return sql;
    }

    public boolean isAppend() {
        return isAppend;
    }

    public void setAppend(boolean append) {
        isAppend = append;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getSuperTableName() {
        return superTableName;
    }

    public Set<String> getColumnNames() {
        return columnNames;
    }

    /**
     * Replaces the map by reference; TdUtil passes its cached map here, so tables of the same
     * super table share one map object.
     */
    public void setStbFieldDesc(Map<String, TdDesc> stbFieldDesc) {
        this.stbFieldDesc = stbFieldDesc;
    }

    /**
     * Adds to the current map, which TdUtil caches once the whole description has been read.
     */
    public void addStbFieldDesc(TdDesc tdDesc){
        this.stbFieldDesc.put(tdDesc.getField(),tdDesc);
    }

    public Map<String, TdDesc> getStbFieldDesc() {
        return stbFieldDesc;
    }
}
