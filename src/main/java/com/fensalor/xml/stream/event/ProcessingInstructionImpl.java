/*
 * Holds a processing instruction's target and data. It is written as <?target data?>, and when the
 * data is null or empty the separating space is dropped too, giving <?target?>.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.ProcessingInstruction;

/**
 * The implementation of <code>ProcessingInstruction</code> event type.
 */
public class ProcessingInstructionImpl extends XMLEventImpl implements ProcessingInstruction {

    public ProcessingInstructionImpl() {
        super(PROCESSING_INSTRUCTION);
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    private String target;
    private String data;
}
