package org.renmeto.fortify.util;

/**
 * 自定义属性描述符异常
 *
 */
public class PropertyIntrospectionException extends RuntimeException {
    /**
     * This is unchecked so that it can be thrown from inside the computeIfAbsent lambda in
     * JSONUtils.
     */
    public PropertyIntrospectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
