package com.fensalor.util.asm;

import com.fensalor.org.objectweb.asm.ClassWriter;
import com.fensalor.org.objectweb.asm.FieldVisitor;
import com.fensalor.org.objectweb.asm.MethodVisitor;
import com.fensalor.org.objectweb.asm.Opcodes;

/**
 * Assembles one class file. The class files are of version 49 (Java 5): they need no stack map
 * frames and may use JSR/RET subroutines. The maximum stack and locals of each method are
 * computed.
 */
public class ClassAssembly {

    /** Class file version: 49 (Java 5), so JSR and RET stay valid. */
    private static final int VERSION = Opcodes.V1_5;

    private final ClassWriter cw;

    /**
     * Starts a class.
     *
     * @param access     access flags (ACC_PUBLIC, ACC_FINAL, ACC_INTERFACE...); ACC_SUPER is added
     *                   to classes and ACC_ABSTRACT to interfaces
     * @param className  the class name, with dots
     * @param superClass the superclass (Object for an interface)
     * @param interfaces the implemented (or, for an interface, extended) interfaces, or null
     */
    public ClassAssembly(int access, String className, Class superClass, Class[] interfaces) {
        if ((access & Opcodes.ACC_INTERFACE) != 0)
            access |= Opcodes.ACC_ABSTRACT;
        else
            access |= Opcodes.ACC_SUPER;
        cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(VERSION, access, AsmType.internalName(className), null,
                 AsmType.internalName(superClass == null ? Object.class : superClass),
                 AsmType.internalNames(interfaces));
    }

    public void addField(int access, String name, Class type) {
        addField(access, name, type, null);
    }

    /**
     * Adds a field; value is the ConstantValue of a static final field, or null.
     */
    public void addField(int access, String name, Class type, Object value) {
        FieldVisitor fv = cw.visitField(access, name, AsmType.descriptor(type), null, value);
        fv.visitEnd();
    }

    /**
     * Starts a method given by its descriptor; exceptions are class names with dots, or null.
     */
    public MethodAssembly newMethod(int access, String name, String descriptor, String[] exceptions) {
        MethodVisitor mv = cw.visitMethod(access, name, descriptor, null,
                                          AsmType.internalNames(exceptions));
        return new MethodAssembly(mv, access);
    }

    /**
     * Starts a method given by its return and parameter types; exceptions may be null.
     */
    public MethodAssembly newMethod(int access, String name, Class returnType, Class[] params,
                                    Class[] exceptions) {
        MethodVisitor mv = cw.visitMethod(access, name,
                                          AsmType.methodDescriptor(returnType, params), null,
                                          AsmType.internalNames(exceptions));
        return new MethodAssembly(mv, access);
    }

    /**
     * Ends the class and returns its class file.
     */
    public byte[] end() {
        cw.visitEnd();
        return cw.toByteArray();
    }
}
