/*
 * Contract for request handlers that ConnectionDelegate instantiates by reflection and forwards
 * its hooks to.
 */
package com.fensalor.web.http.delegate;

import com.fensalor.web.http.HttpProtocol;

public interface DelegateProvider
{

    public boolean accept(HttpProtocol protocol);

    public boolean process(HttpProtocol protocol);

    public void beforeProcess(HttpProtocol protocol);

    public void afterProcess(HttpProtocol protocol);

}
