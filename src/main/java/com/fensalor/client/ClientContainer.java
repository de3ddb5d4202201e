package com.fensalor.client;

import com.fensalor.invocation.Invocation;

/**
 * The invocation of an application client. The server holds no application client container;
 * the security interceptor only recognises an invocation of this kind.
 */
public abstract class ClientContainer extends Invocation {
}
