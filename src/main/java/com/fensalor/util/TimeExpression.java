package com.fensalor.util;

import java.util.Date;

/**
 * A schedule: the times at which something is to run.
 */
public interface TimeExpression {

    /**
     * Returns the next time of the schedule (each call steps on from the
     * time it returned before), or null when there is none.
     */
    Date getNextTime() throws TimeExpressionParseException;
}
