package com.fensalor.util.asm;

import com.fensalor.org.objectweb.asm.MethodVisitor;
import com.fensalor.org.objectweb.asm.Opcodes;
import com.fensalor.org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Assembles the code of one method, one instruction per call; each call returns this assembly,
 * so instructions chain. Class names given as strings may use dots.
 */
public class MethodAssembly implements Opcodes {

    private final MethodVisitor mv;
    private final boolean hasCode;

    MethodAssembly(MethodVisitor mv, int access) {
        this.mv = mv;
        this.hasCode = (access & (ACC_ABSTRACT | ACC_NATIVE)) == 0;
        if (hasCode)
            mv.visitCode();
    }

    /**
     * Ends the method; the maximum stack and locals are computed.
     */
    public void end() {
        if (hasCode)
            mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    //
    // Labels and exception handlers
    //

    /** Places the label at the current position. */
    public MethodAssembly label(Label label) {
        mv.visitLabel(label.label);
        return this;
    }

    /** Places a new label at the current position and returns it. */
    public Label label() {
        Label label = new Label();
        mv.visitLabel(label.label);
        return label;
    }

    /**
     * Adds an entry to the exception table; the entries are searched in the order they are added.
     * type is an internal or dotted class name, or null for a handler of every throwable.
     */
    public MethodAssembly TryCatchBlock(Label start, Label end, Label handler, String type) {
        mv.visitTryCatchBlock(start.label, end.label, handler.label,
                              type == null ? null : AsmType.internalName(type));
        return this;
    }

    public MethodAssembly TryCatchBlock(Label start, Label end, Label handler, Class type) {
        return TryCatchBlock(start, end, handler, type == null ? null : AsmType.internalName(type));
    }

    //
    // Local variables
    //

    /** Loads this (slot 0). */
    public MethodAssembly THIS() {
        return ALOAD(0);
    }

    public MethodAssembly ALOAD(int slot) {
        mv.visitVarInsn(ALOAD, slot);
        return this;
    }

    public MethodAssembly ILOAD(int slot) {
        mv.visitVarInsn(ILOAD, slot);
        return this;
    }

    public MethodAssembly LLOAD(int slot) {
        mv.visitVarInsn(LLOAD, slot);
        return this;
    }

    public MethodAssembly FLOAD(int slot) {
        mv.visitVarInsn(FLOAD, slot);
        return this;
    }

    public MethodAssembly DLOAD(int slot) {
        mv.visitVarInsn(DLOAD, slot);
        return this;
    }

    public MethodAssembly ASTORE(int slot) {
        mv.visitVarInsn(ASTORE, slot);
        return this;
    }

    /** Loads a local of the given type with the matching instruction. */
    public MethodAssembly XLOAD(int slot, Class type) {
        mv.visitVarInsn(Type.getType(type).getOpcode(ILOAD), slot);
        return this;
    }

    /** Stores a local of the given type with the matching instruction. */
    public MethodAssembly XSTORE(int slot, Class type) {
        mv.visitVarInsn(Type.getType(type).getOpcode(ISTORE), slot);
        return this;
    }

    //
    // Constants
    //

    public MethodAssembly ACONST_NULL() {
        mv.visitInsn(ACONST_NULL);
        return this;
    }

    /** Pushes the int 1 (boolean true). */
    public MethodAssembly TRUE() {
        mv.visitInsn(ICONST_1);
        return this;
    }

    /** Pushes an int constant with the shortest instruction. */
    public MethodAssembly PUSH(int value) {
        if (value >= -1 && value <= 5)
            mv.visitInsn(ICONST_0 + value);
        else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
            mv.visitIntInsn(BIPUSH, value);
        else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
            mv.visitIntInsn(SIPUSH, value);
        else
            mv.visitLdcInsn(Integer.valueOf(value));
        return this;
    }

    /** Pushes the default value of the type: 0, 0L, 0.0f, 0.0 or null. */
    public MethodAssembly XCONST_0(Class type) {
        if (type == long.class)
            mv.visitInsn(LCONST_0);
        else if (type == float.class)
            mv.visitInsn(FCONST_0);
        else if (type == double.class)
            mv.visitInsn(DCONST_0);
        else if (type.isPrimitive())
            mv.visitInsn(ICONST_0);
        else
            mv.visitInsn(ACONST_NULL);
        return this;
    }

    public MethodAssembly LDC(String value) {
        mv.visitLdcInsn(value);
        return this;
    }

    /** Pushes a class constant. */
    public MethodAssembly CLASS(Class c) {
        mv.visitLdcInsn(Type.getType(c));
        return this;
    }

    /** Pushes the class constant of the class with the given (dotted) name. */
    public MethodAssembly CLASS(String className) {
        mv.visitLdcInsn(Type.getObjectType(AsmType.internalName(className)));
        return this;
    }

    //
    // Stack and arrays
    //

    public MethodAssembly POP() {
        mv.visitInsn(POP);
        return this;
    }

    public MethodAssembly DUP() {
        mv.visitInsn(DUP);
        return this;
    }

    public MethodAssembly AALOAD() {
        mv.visitInsn(AALOAD);
        return this;
    }

    public MethodAssembly AASTORE() {
        mv.visitInsn(AASTORE);
        return this;
    }

    public MethodAssembly ANEWARRAY(Class componentType) {
        mv.visitTypeInsn(ANEWARRAY, AsmType.internalName(componentType));
        return this;
    }

    //
    // Objects
    //

    public MethodAssembly NEW(Class c) {
        mv.visitTypeInsn(NEW, AsmType.internalName(c));
        return this;
    }

    public MethodAssembly CHECKCAST(Class c) {
        mv.visitTypeInsn(CHECKCAST, AsmType.internalName(c));
        return this;
    }

    public MethodAssembly INSTANCEOF(Class c) {
        mv.visitTypeInsn(INSTANCEOF, AsmType.internalName(c));
        return this;
    }

    public MethodAssembly GETFIELD(String owner, String name, Class type) {
        mv.visitFieldInsn(GETFIELD, AsmType.internalName(owner), name, AsmType.descriptor(type));
        return this;
    }

    public MethodAssembly GETFIELD(Class owner, String name, Class type) {
        mv.visitFieldInsn(GETFIELD, AsmType.internalName(owner), name, AsmType.descriptor(type));
        return this;
    }

    public MethodAssembly PUTFIELD(String owner, String name, Class type) {
        mv.visitFieldInsn(PUTFIELD, AsmType.internalName(owner), name, AsmType.descriptor(type));
        return this;
    }

    public MethodAssembly GETSTATIC(String owner, String name, Class type) {
        mv.visitFieldInsn(GETSTATIC, AsmType.internalName(owner), name, AsmType.descriptor(type));
        return this;
    }

    public MethodAssembly PUTSTATIC(String owner, String name, Class type) {
        mv.visitFieldInsn(PUTSTATIC, AsmType.internalName(owner), name, AsmType.descriptor(type));
        return this;
    }

    //
    // Invocations
    //

    /**
     * Invokes a method with the instruction its declaration calls for: INVOKESTATIC for a static
     * method, INVOKEINTERFACE for an interface method, INVOKEVIRTUAL otherwise.
     */
    public MethodAssembly INVOKE(Method m) {
        return INVOKE(m.getDeclaringClass(), m);
    }

    /**
     * Invokes the method on the given class, which may be a subtype of the declaring class.
     */
    public MethodAssembly INVOKE(Class owner, Method m) {
        int opcode;
        if (Modifier.isStatic(m.getModifiers()))
            opcode = INVOKESTATIC;
        else if (owner.isInterface())
            opcode = INVOKEINTERFACE;
        else
            opcode = INVOKEVIRTUAL;
        mv.visitMethodInsn(opcode, AsmType.internalName(owner), m.getName(),
                           Type.getMethodDescriptor(m));
        return this;
    }

    /** Invokes a constructor (the new object and the arguments are on the stack). */
    public MethodAssembly INVOKE(Constructor c) {
        mv.visitMethodInsn(INVOKESPECIAL, AsmType.internalName(c.getDeclaringClass()), "<init>",
                           AsmType.methodDescriptor(void.class, c.getParameterTypes()));
        return this;
    }

    public MethodAssembly INVOKESPECIAL(String owner, String name, String descriptor) {
        mv.visitMethodInsn(INVOKESPECIAL, AsmType.internalName(owner), name, descriptor);
        return this;
    }

    public MethodAssembly INVOKESPECIAL(Class owner, String name, Class returnType, Class... params) {
        mv.visitMethodInsn(INVOKESPECIAL, AsmType.internalName(owner), name,
                           AsmType.methodDescriptor(returnType, params));
        return this;
    }

    public MethodAssembly INVOKEVIRTUAL(String owner, String name, String descriptor) {
        mv.visitMethodInsn(INVOKEVIRTUAL, AsmType.internalName(owner), name, descriptor);
        return this;
    }

    public MethodAssembly INVOKEVIRTUAL(String owner, String name, Class returnType, Class... params) {
        mv.visitMethodInsn(INVOKEVIRTUAL, AsmType.internalName(owner), name,
                           AsmType.methodDescriptor(returnType, params));
        return this;
    }

    public MethodAssembly INVOKESTATIC(String owner, String name, Class returnType, Class... params) {
        mv.visitMethodInsn(INVOKESTATIC, AsmType.internalName(owner), name,
                           AsmType.methodDescriptor(returnType, params));
        return this;
    }

    //
    // Control
    //

    public MethodAssembly GOTO(Label label) {
        mv.visitJumpInsn(GOTO, label.label);
        return this;
    }

    public MethodAssembly IFEQ(Label label) {
        mv.visitJumpInsn(IFEQ, label.label);
        return this;
    }

    public MethodAssembly IFNE(Label label) {
        mv.visitJumpInsn(IFNE, label.label);
        return this;
    }

    public MethodAssembly IF_ICMPLE(Label label) {
        mv.visitJumpInsn(IF_ICMPLE, label.label);
        return this;
    }

    public MethodAssembly IFNULL(Label label) {
        mv.visitJumpInsn(IFNULL, label.label);
        return this;
    }

    public MethodAssembly IFNONNULL(Label label) {
        mv.visitJumpInsn(IFNONNULL, label.label);
        return this;
    }

    /** Jumps to the int key's label, or to dflt; keys must be sorted ascending. */
    public MethodAssembly LOOKUPSWITCH(Label dflt, int[] keys, Label[] labels) {
        com.fensalor.org.objectweb.asm.Label[] targets =
            new com.fensalor.org.objectweb.asm.Label[labels.length];
        for (int i = 0; i < labels.length; i++)
            targets[i] = labels[i].label;
        mv.visitLookupSwitchInsn(dflt.label, keys, targets);
        return this;
    }

    /** Calls the subroutine at label (class files of version 49 only). */
    public MethodAssembly JSR(Label label) {
        mv.visitJumpInsn(JSR, label.label);
        return this;
    }

    /** Returns from a subroutine to the address held in the slot. */
    public MethodAssembly RET(int slot) {
        mv.visitVarInsn(RET, slot);
        return this;
    }

    public MethodAssembly RETURN() {
        mv.visitInsn(RETURN);
        return this;
    }

    public MethodAssembly ARETURN() {
        mv.visitInsn(ARETURN);
        return this;
    }

    /** Returns a value of the given type with the matching instruction (RETURN for void). */
    public MethodAssembly XRETURN(Class type) {
        mv.visitInsn(Type.getType(type).getOpcode(IRETURN));
        return this;
    }

    public MethodAssembly ATHROW() {
        mv.visitInsn(ATHROW);
        return this;
    }

    /** Throws a new exception of the class, made with its no-argument constructor. */
    public MethodAssembly THROW_NEW(Class exceptionClass) {
        return NEW(exceptionClass).DUP()
            .INVOKESPECIAL(exceptionClass, "<init>", void.class)
            .ATHROW();
    }

    /** Throws a new exception of the class, made with its (String) constructor. */
    public MethodAssembly THROW_NEW(Class exceptionClass, String message) {
        return NEW(exceptionClass).DUP().LDC(message)
            .INVOKESPECIAL(exceptionClass, "<init>", void.class, String.class)
            .ATHROW();
    }
}
