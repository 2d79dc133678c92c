/*
 * Helpers around fastjson that turn objects into JSON strings, JSON text into JSONObjects or typed
 * objects, and objects into typed lists, returning empty defaults for empty input. The main
 * routine, jsonToObj(String, Object), copies the values of a JSON object onto an existing object.
 * It maps the class's declared fields by name, and for each non-null JSON key that matches a field
 * with a bean getter and setter, it picks a handler by the field type. Dates, lists, maps, buffers
 * and other java types are converted directly. Any other class is newly created and filled by
 * re-serialising the value and recursing through the same method. A failure on one field is logged
 * and that field is skipped, so the remaining fields are still applied.
 */
package org.renmeto.fortify.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.renmeto.bedrock.util.BaseUtils;
import org.renmeto.bedrock.util.ClassUtils;
import org.renmeto.bedrock.util.date.DateUtils;

/**
 * JSON 工具类
 *
 */
public class JSONUtils {

    private static final Logger log = LoggerFactory.getLogger(JSONUtils.class);

    private JSONUtils() {

    }

    /**
     * 将对象转为json字符串
     * 如果对象为null或者空，则返回空字符串
     *
     * @param obj 对象
     * @return json字符串
     */
    public static String objToJson(Object obj) {
        // A null value, or one BaseUtils counts as empty, yields an empty string rather than
        // fastjson's text for it.
        return BaseUtils.isNotEmpty(obj) ? JSON.toJSONString(obj) : "";
    }

    /**
     * 将json字符串转为JSONObject
     * 如果json字符串为null或者空，则返回空的JSONObject
     *
     * @param jsonStr json字符串
     * @return JSONObject
     */
    public static JSONObject jsonToObj(String jsonStr) {
        // Empty input yields a new JSONObject, so callers never get null for empty input.
        return BaseUtils.isNotEmpty(jsonStr) ? JSON.parseObject(jsonStr) : new JSONObject();
    }

    /**
     * 将json字符串转为指定类型的对象
     * 如果json字符串为null或者空，则返回空的JSONObject
     *
     * @param jsonStr json字符串
     * @param clz     要转换成的对象类型
     * @return 对象
     */
    public static Object jsonToObj(String jsonStr, Class<?> clz) {
        // Empty input yields a JSONObject rather than an instance of clz, so a cast of the result
        // to clz holds only for non-empty input.
        return BaseUtils.isNotEmpty(jsonStr) ? JSON.parseObject(jsonStr, clz) : new JSONObject();
    }

    /**
     * 将对象转为指定元素类型的列表
     * 如果对象为null或者空，则返回空列表
     *
     * @param obj 对象
     * @return list
     */
    public static <T> List<T> objToJsonArray(Object obj, Class<T> clz) {
        // Round-trips through text: obj is serialised and then parsed as an array of clz, so obj
        // must serialise to a JSON array, for example a List of maps that becomes a List of clz
        // beans.
        return BaseUtils.isNotEmpty(obj) ? JSON.parseArray(objToJson(obj), clz) : new ArrayList<>();
    }

    /**
     * 将 jsonObj 中存在的 key 与 obj 中相同的属性赋值
     *
     * @param jsonStr json字符串
     * @param obj     应该传入默认值对象
     * @return obj
     */
    public static Object jsonToObj(String jsonStr, Object obj) {
        // 1. 解析JSON字符串
        JSONObject jsonObj = jsonToObj(jsonStr);
        if (jsonObj == null) {
            throw new IllegalArgumentException("Invalid JSON string: " + jsonStr);
        }

        // 2. 获取JSON中的键值对
        Map<String, Object> jsonObjInnerMap = jsonObj.getInnerMap();
        if (jsonObjInnerMap == null) {
            return obj;
        }

        // 3. 获取对象类型信息
        Class<?> cls = obj.getClass();
        // Built once per call and shared by every entry; lookups are by exact field name, so JSON
        // keys must match in case as well.
        Map<String, Field> fieldMap = buildFieldMap(cls);

        // 4. 遍历JSON键值对
        Map<String, PropertyDescriptor> pdCache = new HashMap<>(); // 缓存属性描述符
        // Entries are independent, because processField logs its own failures and the loop goes
        // on.
        for (Map.Entry<String, Object> jsonEntry : jsonObjInnerMap.entrySet()) {
            processField(jsonEntry, obj, cls, fieldMap, pdCache);
        }

        // 5. 返回更新后的对象
        return obj;
    }

    /**
     * 构建字段映射表
     *
     * @param cls 类对象
     * @return 字段映射表
     */
    private static Map<String, Field> buildFieldMap(Class<?> cls) {
        Map<String, Field> fieldMap = new HashMap<>();
        Field[] fields = ClassUtils.getAllDeclaredFields(cls);
        for (Field field : fields) {
            // If a name appears more than once in the array, the last field with that name wins.
            fieldMap.put(field.getName(), field);
        }
        return fieldMap;
    }

    /**
     * 处理单个字段赋值
     *
     * @param jsonEntry JSON键值对
     * @param obj       目标对象
     * @param cls       对象类型
     * @param fieldMap  字段映射表
     * @param pdCache   属性描述符缓存
     */
    private static void processField(
            Map.Entry<String, Object> jsonEntry,
            Object obj,
            Class<?> cls,
            Map<String, Field> fieldMap,
            Map<String, PropertyDescriptor> pdCache) {

        String jsonEntryKey = jsonEntry.getKey();
        Object jsonEntryVal = jsonEntry.getValue();

        // 跳过空值
        if (jsonEntryVal == null) {
            // A JSON null never clears a field, so the value already on obj stays.
            return;
        }

        // 匹配字段名（假设JSON key与字段名一致）
        Field field = fieldMap.get(jsonEntryKey);
        if (field == null) {
            // Keys with no field of the same name are ignored.
            return;
        }

        String fieldName = field.getName();
        Class<?> fieldTypeClass = field.getType();

        // 获取属性描述符（带缓存）
        PropertyDescriptor pd = pdCache.computeIfAbsent(fieldName, k -> {
            try {
                return new PropertyDescriptor(fieldName, cls);
            } catch (IntrospectionException introspectionError) {
                // 缺少标准 getter 或 setter 的字段跳过
                return null;
            }
        });

        // 获取setter方法
        Method setMethod = pd == null ? null : pd.getWriteMethod();
        if (setMethod == null) {
            return;
        }

        try {
            // 处理不同类型的字段
            if (isSimpleType(fieldTypeClass)) {
                handleSimpleTypeField(setMethod, obj, jsonEntryVal, field);
            } else {
                handleComplexObjectField(setMethod, obj, jsonEntryVal, fieldTypeClass);
            }
        } catch (Exception e) {
            log.error("Failed to set field: {}, value: {}, error: {}",
                    fieldName, jsonEntryVal, e.getMessage(), e);
        }
    }

    /**
     * 判断是否为简单类型（基本类型或包装类、Date、String等）
     */
    private static boolean isSimpleType(Class<?> clazz) {
        // The test is on the class name: any name containing java counts as simple, which covers
        // java.lang, java.util and javax types, while a class such as Record in
        // org.renmeto.fortify.ddns.aliyun is not.
        return ClassUtils.isBaseClass(clazz.getSimpleName()) ||
                clazz.getName().startsWith("java.lang") ||
                clazz.getName().contains("java");
    }

    /**
     * 处理简单类型字段
     */
    private static void handleSimpleTypeField(
            Method setMethod,
            Object obj,
            Object jsonEntryVal,
            Field field) throws Exception {

        Class<?> fieldTypeClass = field.getType();

        // 日期类型处理
        if (fieldTypeClass == Date.class) {
            handleDateField(setMethod, obj, jsonEntryVal);
        }
        // List 类型处理
        else if (List.class.isAssignableFrom(fieldTypeClass)) {
            handleListField(setMethod, obj, jsonEntryVal, field);
        }
        // Map 类型处理
        else if (Map.class.isAssignableFrom(fieldTypeClass)) {
            // The parsed map is passed as it is, with no conversion of its keys or values.
            setMethod.invoke(obj, jsonEntryVal);
        }
        // Buffer 处理
        else if (fieldTypeClass == StringBuffer.class) {
            // Buffers are built from the value's text, so a nested object or array becomes its
            // JSON text.
            setMethod.invoke(obj, new StringBuffer(jsonEntryVal.toString()));
        } else if (fieldTypeClass == StringBuilder.class) {
            setMethod.invoke(obj, new StringBuilder(jsonEntryVal.toString()));
        }
        // 其他简单类型
        else {
            // The JSON value is converted to the field type, e.g. Integer 300 to a Long field. A value
            // that cannot be converted throws, and processField logs the error.
            setMethod.invoke(obj, TypeUtils.castToJavaBean(jsonEntryVal, fieldTypeClass));
        }
    }

    /**
     * 处理日期字段
     */
    private static void handleDateField(
            Method setMethod,
            Object obj,
            Object jsonEntryVal) throws Exception {

        // 处理时间戳或标准日期字符串
        if (jsonEntryVal instanceof Number) {
            // A number is taken as epoch milliseconds; for example, 0 gives 1970-01-01T00:00Z. Other
            // values are parsed from their string form, and on a parse failure the field is left
            // unchanged.
            setMethod.invoke(obj, new Date(((Number) jsonEntryVal).longValue()));
        } else {
            try {
                // DateUtils decides which string formats parse, and a failure is logged here and
                // never reaches processField.
                Date date = DateUtils.strDateFormat(jsonEntryVal.toString());
                setMethod.invoke(obj, date);
            } catch (Exception e) {
                log.warn("Failed to parse date from value: {}", jsonEntryVal, e);
            }
        }
    }

    /**
     * 处理List字段
     */
    private static void handleListField(
            Method setMethod,
            Object obj,
            Object jsonEntryVal,
            Field field) throws Exception {

        // 获取泛型元素类型
        Type genericType = field.getGenericType();
        // A raw List field receives the JSON array as it is, with its elements unconverted.
        if (!(genericType instanceof ParameterizedType)) {
            setMethod.invoke(obj, jsonEntryVal);
            return;
        }

        ParameterizedType pt = (ParameterizedType) genericType;
        // Only the first type argument is read; a wildcard or nested generic such as
        // List<List<String>> is not a Class, so the raw value is set.
        Type actualType = pt.getActualTypeArguments()[0];
        if (!(actualType instanceof Class)) {
            setMethod.invoke(obj, jsonEntryVal);
            return;
        }

        Class<?> elementClass = (Class<?>) actualType;
        List<Object> fieldList = new ArrayList<>();
        // 将JSON中的List元素转换为对应类型
        if (jsonEntryVal instanceof List) {
            for (Object item : (List<?>) jsonEntryVal) {
                // Base and java.lang element types are added without conversion, so a JSON number
                // 5 stays an Integer inside a List<Long> field.
                if (ClassUtils.isBaseClass(elementClass.getSimpleName()) ||
                        ClassUtils.isJavaLangType(elementClass)) {
                    fieldList.add(item);
                } else {
                    try {
                        // Other element types need a no-argument constructor reachable by
                        // reflection; an item that fails is dropped with a warning, so the list
                        // can be shorter than the JSON array.
                        Object newInstance = elementClass.getDeclaredConstructor().newInstance();
                        String itemJson = objToJson(item);
                        jsonToObj(itemJson, newInstance);
                        fieldList.add(newInstance);
                    } catch (Exception ex) {
                        log.warn("Failed to convert list item to object: {}", item, ex);
                    }
                }
            }
        }
        setMethod.invoke(obj, fieldList);
    }

    /**
     * 处理复杂对象字段
     */
    private static void handleComplexObjectField(
            Method setMethod,
            Object obj,
            Object jsonEntryVal,
            Class<?> fieldTypeClass) {

        try {
            // The new instance replaces whatever the field held, so values on an existing nested
            // object that the JSON does not mention are not kept.
            Object fieldInstance = ClassUtils.newInstance(fieldTypeClass.getName());
            String jsonString = objToJson(jsonEntryVal);
            // Recursion goes as deep as the JSON nesting.
            jsonToObj(jsonString, fieldInstance);
            setMethod.invoke(obj, fieldInstance);
        } catch (Exception e) {
            log.warn("Failed to instantiate complex object for field type: {}",
                    fieldTypeClass.getName(), e);
        }
    }
}
