/*
 * A runtime exception holding a message and a cause, passing both unchanged to RuntimeException.
 */
package org.renmeto.fortify.util;

/**
 * 自定义属性描述符异常
 *
 */
public class PropertyIntrospectionException extends RuntimeException {
    /**
     * 非受检异常，可在 lambda 表达式中直接抛出
     */
    public PropertyIntrospectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
