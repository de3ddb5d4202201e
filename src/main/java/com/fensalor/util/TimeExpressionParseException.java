/*
 * Checked exception that TimeExpressionImpl throws for unknown fields and out-of-range values.
 */
package com.fensalor.util;

/**
 * 日程表达式的异常类
 */
public class TimeExpressionParseException extends Exception {

    public TimeExpressionParseException() {
        super();
    }

    public TimeExpressionParseException(String msg) {
        super(msg);
    }

}
