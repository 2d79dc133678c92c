package org.renmeto.fortify.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.renmeto.fortify.ddns.aliyun.Record;

/**
 * JSONUtils 测试
 *
 */
class JSONUtilsTest {

    public static class Item {
        private String name;
        private int count;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    public static class Order {
        private int id;
        private String note = "keep";
        private Date created;
        private Date updated;
        private List<Item> items;
        private Item main;
        private Map<String, Object> extra;
        private StringBuilder log;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public Date getCreated() {
            return created;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public Date getUpdated() {
            return updated;
        }

        public void setUpdated(Date updated) {
            this.updated = updated;
        }

        public List<Item> getItems() {
            return items;
        }

        public void setItems(List<Item> items) {
            this.items = items;
        }

        public Item getMain() {
            return main;
        }

        public void setMain(Item main) {
            this.main = main;
        }

        public Map<String, Object> getExtra() {
            return extra;
        }

        public void setExtra(Map<String, Object> extra) {
            this.extra = extra;
        }

        public StringBuilder getLog() {
            return log;
        }

        public void setLog(StringBuilder log) {
            this.log = log;
        }
    }

    public static class ReadOnly {
        private String code;

        public String getCode() {
            return code;
        }
    }

    private static Item item(String name, int count) {
        Item item = new Item();
        item.setName(name);
        item.setCount(count);
        return item;
    }

    @Test
    void objToJsonGivesTextOrEmpty() {
        assertEquals("{\"count\":2,\"name\":\"a\"}", JSONUtils.objToJson(item("a", 2)));
        assertEquals("", JSONUtils.objToJson(null));
        assertEquals("", JSONUtils.objToJson(new ArrayList<>()));
    }

    @Test
    void jsonToObjGivesJsonObjectOrEmpty() {
        assertEquals(1, JSONUtils.jsonToObj("{\"a\":1}").getIntValue("a"));
        assertTrue(JSONUtils.jsonToObj("").isEmpty());
    }

    @Test
    void jsonToObjOfClass() {
        Item item = (Item) JSONUtils.jsonToObj("{\"name\":\"b\",\"count\":3}", Item.class);
        assertEquals("b", item.getName());
        assertEquals(3, item.getCount());
        assertTrue(JSONUtils.jsonToObj("", Item.class) instanceof JSONObject);
    }

    @Test
    void objToJsonArrayGivesTypedList() {
        List<Item> items = JSONUtils.objToJsonArray(Arrays.asList(item("a", 1), item("b", 2)), Item.class);
        assertEquals(2, items.size());
        assertEquals("b", items.get(1).getName());
        assertTrue(JSONUtils.objToJsonArray(null, Item.class).isEmpty());
    }

    @Test
    void mergesJsonIntoBean() throws Exception {
        Order order = new Order();
        String json = "{\"id\":7,\"created\":\"2024-01-02 03:04:05\",\"updated\":0,"
                + "\"items\":[{\"name\":\"a\",\"count\":1},{\"name\":\"b\",\"count\":2}],"
                + "\"main\":{\"name\":\"m\",\"count\":9},\"extra\":{\"k\":\"v\"},\"log\":\"text\",\"unknown\":1}";
        assertSame(order, JSONUtils.jsonToObj(json, order));

        assertEquals(7, order.getId());
        assertEquals("keep", order.getNote());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05"), order.getCreated());
        assertEquals(new Date(0), order.getUpdated());
        assertEquals(2, order.getItems().size());
        assertEquals("b", order.getItems().get(1).getName());
        assertEquals(2, order.getItems().get(1).getCount());
        assertEquals("m", order.getMain().getName());
        assertEquals(9, order.getMain().getCount());
        assertEquals(Collections.singletonMap("k", "v"), order.getExtra());
        assertEquals("text", order.getLog().toString());

        // JSON 数字按字段类型转换：Integer 300 赋给 Long 字段
        assertEquals(300L, ((Record) JSONUtils.jsonToObj("{\"TTL\":300}", new Record())).getTTL());
    }

    @Test
    void mergeLeavesFieldOnUnparsableDate() {
        Order order = new Order();
        JSONUtils.jsonToObj("{\"created\":\"not a date\",\"id\":1}", order);
        assertNull(order.getCreated());
        assertEquals(1, order.getId());
    }

    @Test
    void mergeRejectsNullTextAndSkipsFieldWithoutSetter() {
        assertThrows(IllegalArgumentException.class, () -> JSONUtils.jsonToObj("null", new Order()));
        ReadOnly readOnly = new ReadOnly();
        assertSame(readOnly, JSONUtils.jsonToObj("{\"code\":\"x\"}", readOnly));
        assertNull(readOnly.getCode());
    }
}
