/*
 * Holds one field of a super table as read back by desc: its name, its type such as VARCHAR, its
 * declared length and its note, all fixed at construction.
 */
package uml.tech.bigdata.sdktdengine.pojo;

import java.io.Serializable;

// 超级表一个字段的描述，即 desc 的一行
public class TdDesc implements Serializable {
    private String field;
    private String type;
    private int length;
    private String note;

    public TdDesc(String field, String type, int length, String note) {
        this.field = field;
        this.type = type;
        this.length = length;
        this.note = note;
    }

    public String getField() {
        return field;
    }

    public String getType() {
        return type;
    }

    public int getLength() {
        return length;
    }
}
