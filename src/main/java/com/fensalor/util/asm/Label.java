package com.fensalor.util.asm;

/**
 * A position in the code of a method being assembled: the target of a jump, a subroutine entry,
 * or a bound of a try block. It is placed with {@link MethodAssembly#label(Label)}.
 */
public class Label {
    final com.fensalor.org.objectweb.asm.Label label = new com.fensalor.org.objectweb.asm.Label();

    public Label() {
    }
}
