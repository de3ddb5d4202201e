/*
 * Holds integer codes for the container. The MID_* values 0 to 14 number the bean callbacks;
 * MethodDesc.getInvokeType returns one of five of them, and ReadOnlyConcurrencyPolicy sets
 * MID_EJBPASSIVATE and MID_SETCONTEXT while passivating. The OP_* values are distinct single bits
 * from 0x0001 to 0x0400, so several operations can be ORed into one mask.
 */
package com.fensalor.ejb.container;

/**
 * 容器的接口方法ID定义。
 */
public final class MethodOp {

    public static final int MID_CONSTRUCTOR      = 0;
    public static final int MID_SETCONTEXT       = 1;
    public static final int MID_EJBCREATE        = 2;
    public static final int MID_EJBPOSTCREATE    = 3;
    public static final int MID_EJBREMOVE        = 4;
    public static final int MID_EJBACTIVATE      = 5;
    public static final int MID_EJBPASSIVATE     = 6;

    public static final int MID_EJBLOAD          = 7;
    public static final int MID_EJBSTORE         = 8;

    public static final int MID_BUSINESS         = 9;
    public static final int MID_HOME             = 10;

    public static final int MID_EJBTIMEOUT       = 11;
    public static final int MID_AFTERBEGIN       = 12;
    public static final int MID_BEFORECOMPLETION = 13;
    public static final int MID_AFTERCOMPLETION  = 14;

    //
    // operation constants:
    //
    public static final int OP_GETEJBHOME        = 0x0001;
    public static final int OP_GETEJBOBJECT      = 0x0002;
    public static final int OP_GETPRIMARYKEY     = 0x0004;
    public static final int OP_CALLERPRINCIPAL   = 0x0008;
    public static final int OP_GETUSERTRANSACTION= 0x0010;
    public static final int OP_USERTXMETHODS     = 0x0020;

    public static final int OP_ROLLBACKONLY      = 0x0040;
    public static final int OP_GETTIMERSERVICE   = 0x0080;
    public static final int OP_TIMERMETHODS      = 0x0100;
    public static final int OP_JNDIACCESS        = 0x0200;
    public static final int OP_GETINVOKEDINTF    = 0x0400;

    /**
     * The private constructor stops instances being made, so the class serves only as a holder for
     * its constants.
     */
    private MethodOp() {
    }
}
