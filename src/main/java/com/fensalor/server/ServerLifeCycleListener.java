/*
 * Callbacks for after startup and before shutdown, plus a properties hook.
 */
package com.fensalor.server;

import java.util.Properties;

public interface ServerLifeCycleListener {
    
    void afterStartup();

    void beforeShutdown();

    void addAttributes(Properties propertys);
}
