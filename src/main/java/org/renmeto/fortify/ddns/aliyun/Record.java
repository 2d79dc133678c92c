package org.renmeto.fortify.ddns.aliyun;

/**
 * 域名解析记录
 *
 */
public class Record {

    /**
     * 记录ID
     */
    private String recordId;

    /**
     * 主机记录
     */
    private String RR;

    /**
     * 记录类型
     */
    private String type;

    /**
     * 记录值
     */
    private String value;

    /**
     * 生存时间
     */
    private Long TTL;

    /**
     * 解析线路
     */
    private String line;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getRR() {
        return RR;
    }

    public void setRR(String RR) {
        this.RR = RR;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getTTL() {
        return TTL;
    }

    public void setTTL(Long TTL) {
        this.TTL = TTL;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }
}
