package org.renmeto.bedrock.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 基础工具类
 *
 */
public class BaseUtils {

    private BaseUtils() {

    }

    /**
     * 判断对象是否为空
     * null、空字符串、空集合、空Map、空数组均视为空
     *
     * @param obj 对象
     * @return 是否为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    /**
     * 判断对象是否不为空
     *
     * @param obj 对象
     * @return 是否不为空
     */
    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
