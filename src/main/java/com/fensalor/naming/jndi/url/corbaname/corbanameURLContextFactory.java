/*
 * Handles corbaname URLs with exactly the behaviour it inherits from the iiop URL context factory.
 */
package com.fensalor.naming.jndi.url.corbaname;

import com.fensalor.naming.jndi.url.iiop.iiopURLContextFactory;

public final class corbanameURLContextFactory extends iiopURLContextFactory {
}
