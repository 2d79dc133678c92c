package org.renmeto.bedrock.base;

import java.util.List;

/**
 * Excel 工作表数据
 *
 */
public class ExcelSheet {

    /**
     * 工作表名称
     */
    private String name;

    /**
     * 表头行
     */
    private List<List<String>> headers;

    /**
     * 内容行
     */
    private List<List<String>> contents;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(List<List<String>> headers) {
        this.headers = headers;
    }

    public List<List<String>> getContents() {
        return contents;
    }

    public void setContents(List<List<String>> contents) {
        this.contents = contents;
    }
}
