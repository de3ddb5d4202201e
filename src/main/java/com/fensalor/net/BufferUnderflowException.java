/*
 * Unchecked exception with no state of its own, thrown by ChannelInputBuffer.
 */
package com.fensalor.net;

public class BufferUnderflowException extends RuntimeException {}
