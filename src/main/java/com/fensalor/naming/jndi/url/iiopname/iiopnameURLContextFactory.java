/*
 * Handles iiopname URLs with exactly the behaviour it inherits from the iiop URL context factory.
 */
package com.fensalor.naming.jndi.url.iiopname;

import com.fensalor.naming.jndi.url.iiop.iiopURLContextFactory;

public final class iiopnameURLContextFactory extends iiopURLContextFactory {
}
