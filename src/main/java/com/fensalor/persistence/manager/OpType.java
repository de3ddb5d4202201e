package com.fensalor.persistence.manager;

/**
 * The entity manager operations, one constant each. A Cookie carries one of them from the call
 * into preinvoke, which decides from it whether a transaction is required.
 */
enum OpType
{
    PERSIST,
    MERGE,
    REMOVE,
    FIND,
    GET_REFERENCE,
    FLUSH,
    SET_FLUSH_MODE,
    GET_FLUSH_MODE,
    LOCK,
    REFRESH,
    CLEAR,
    CONTAINS,
    CREATE_QUERY,
    CREATE_NAMED_QUERY,
    CREATE_NATIVE_QUERY,
    JOIN_TRANSACTION,
    GET_DELEGATE,
    CLOSE,
    IS_OPEN,
    GET_TRANSACTION
}
