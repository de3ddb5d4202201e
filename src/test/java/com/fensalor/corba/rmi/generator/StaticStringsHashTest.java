package com.fensalor.corba.rmi.generator;

import static org.junit.Assert.assertEquals;

import com.fensalor.util.asm.ClassAssembly;
import com.fensalor.util.asm.Label;
import com.fensalor.util.asm.MethodAssembly;

import java.lang.reflect.Method;
import java.util.function.ToIntFunction;

import org.junit.Test;

public class StaticStringsHashTest {

    static class Loader extends ClassLoader {
        Class define(String name, byte[] b) {
            return defineClass(name, b, 0, b.length);
        }
    }

    /**
     * The tie's operation dispatch: a switch on the name's hash code, then an equals test per
     * name of the bucket. "Aa" and "BB" share a hash code and must still reach their own case;
     * an unknown name falls to the default.
     */
    @Test
    public void dispatchesCollidingNamesToTheirOwnCase() throws Exception {
        String[] ops = { "Aa", "BB", "_get_name", "hello" };
        StaticStringsHash hash = new StaticStringsHash(ops);
        Method equals = String.class.getMethod("equals", Object.class);
        assertEquals(3, hash.buckets.length);

        String name = "asmtest.Dispatch";
        ClassAssembly ca = new ClassAssembly(0x0001, name, Object.class,
                                             new Class[] { ToIntFunction.class });
        ca.newMethod(1, "<init>", "()V", null)
          .THIS().INVOKESPECIAL("java.lang.Object", "<init>", "()V").RETURN().end();
        MethodAssembly m = ca.newMethod(1, "applyAsInt", int.class, new Class[] { Object.class }, null);
        m.ALOAD(1).CHECKCAST(String.class).ASTORE(2);
        Label[] labels = new Label[hash.buckets.length];
        for (int i = 0; i < labels.length; i++)
            labels[i] = new Label();
        Label dflt = new Label();
        hash.createSwitch(m, 2, labels, dflt);
        for (int i = 0; i < labels.length; i++) {
            m.label(labels[i]);
            for (int j = 0; j < hash.buckets[i].length; j++) {
                int op = hash.buckets[i][j];
                Label skip = new Label();
                m.ALOAD(2).LDC(ops[op]).INVOKE(equals).IFEQ(skip)
                 .PUSH(op).XRETURN(int.class)
                 .label(skip);
            }
            m.GOTO(dflt);
        }
        m.label(dflt).PUSH(-1).XRETURN(int.class);
        m.end();

        ToIntFunction f = (ToIntFunction) new Loader().define(name, ca.end()).newInstance();
        for (int i = 0; i < ops.length; i++)
            assertEquals(i, f.applyAsInt(ops[i]));
        assertEquals(-1, f.applyAsInt("Ab"));
    }
}
