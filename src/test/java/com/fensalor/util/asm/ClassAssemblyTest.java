/*
 * Assembles a class that implements IntUnaryOperator with ClassAssembly and MethodAssembly, loads
 * it through a ClassLoader subclass, and runs it. applyAsInt returns its argument when it is
 * non-zero. For zero it throws, catches its own IllegalStateException and returns -1. Both paths
 * call one JSR/RET subroutine that sets the static field calls to 1. The test resets calls between
 * the two calls, so each path must show its own run of the subroutine.
 */
package com.fensalor.util.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntUnaryOperator;

import org.junit.Test;

public class ClassAssemblyTest {

    /**
     * defineClass is protected in ClassLoader, so this subclass exposes it to the test.
     */
    static class Loader extends ClassLoader {
        Class define(String name, byte[] b) {
            return defineClass(name, b, 0, b.length);
        }
    }

    /**
     * A finally-style subroutine (JSR/RET) run on the normal exit and from an exception handler:
     * the class file version keeps such code loadable.
     */
    @Test
    public void subroutinesVerifyAndRunOnBothExits() throws Exception {
        String name = "asmtest.Counted";
        ClassAssembly ca = new ClassAssembly(0x0001, name, Object.class,
                                             new Class[] { IntUnaryOperator.class });
        ca.addField(0x0009, "calls", int.class);
        ca.newMethod(1, "<init>", "()V", null)
          .THIS().INVOKESPECIAL("java.lang.Object", "<init>", "()V").RETURN().end();

        MethodAssembly m = ca.newMethod(1, "applyAsInt", int.class, new Class[] { int.class }, null);
        Label start = new Label(), end = new Label(), zero = new Label(), sub = new Label();
        m.label(start)
         .ILOAD(1).IFEQ(zero)
         .JSR(sub)
         .ILOAD(1).XRETURN(int.class)
         .label(zero)
         .THROW_NEW(IllegalStateException.class, "zero")
         .label(end);
        // The handler begins with the caught exception on the operand stack. POP discards it
        // before JSR pushes the return address that the subroutine stores in local 2.
        Label handler = m.label();
        m.POP().JSR(sub).PUSH(-1).XRETURN(int.class);
        m.TryCatchBlock(start, end, handler, IllegalStateException.class);
        m.label(sub)
         .ASTORE(2)
         .PUSH(1).PUTSTATIC(name, "calls", int.class)
         .RET(2);
        m.end();
        byte[] bytes = ca.end();

        // Bytes 6 and 7 of a class file hold the major version, big-endian. Class files of version
        // 51 or later may not contain JSR or RET, hence the bound of 50.
        int major = ((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff);
        assertTrue("class file version " + major, major <= 50);

        Class c = new Loader().define(name, bytes);
        IntUnaryOperator op = (IntUnaryOperator) c.newInstance();
        assertEquals(5, op.applyAsInt(5));
        assertEquals(1, c.getField("calls").getInt(null));
        c.getField("calls").setInt(null, 0);
        assertEquals(-1, op.applyAsInt(0));
        assertEquals(1, c.getField("calls").getInt(null));
    }
}
