package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvoker;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * DataSource类的远程调用接口。
 */
public interface RemoteDataSource extends Remote {
    /**
     * 取一个RemoteInvoker对象。
     * @return a RemoteInvoker instance.
     */
    RemoteInvoker getConnection() throws SQLException, RemoteException;
}
