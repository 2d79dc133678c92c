package org.renmeto.bedrock.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 类工具类
 *
 */
public class ClassUtils {

    /**
     * 基本类型、包装类及String的类名
     */
    private static final Set<String> BASE_CLASS_NAMES = new HashSet<>(Arrays.asList(
            "byte", "short", "int", "long", "float", "double", "char", "boolean",
            "Byte", "Short", "Integer", "Long", "Float", "Double", "Character", "Boolean", "String"));

    private ClassUtils() {

    }

    /**
     * 获取类及其所有父类声明的字段
     *
     * @param cls 类对象
     * @return 字段数组
     */
    public static Field[] getAllDeclaredFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * 判断是否为基本类型、包装类或String
     *
     * @param simpleName 类的简单名称
     * @return 是否为基本类型
     */
    public static boolean isBaseClass(String simpleName) {
        return BASE_CLASS_NAMES.contains(simpleName);
    }

    /**
     * 判断是否为基本类型或 java.lang 包下的类型
     *
     * @param clazz 类对象
     * @return 是否为 java.lang 类型
     */
    public static boolean isJavaLangType(Class<?> clazz) {
        return clazz.isPrimitive() || clazz.getName().startsWith("java.lang.");
    }

    /**
     * 通过无参构造方法创建实例
     *
     * @param className 类的全限定名
     * @return 实例
     */
    public static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
