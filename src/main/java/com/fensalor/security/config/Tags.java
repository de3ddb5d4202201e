/*
 * Names of the XML elements and attributes used by the security configuration reader and writer
 * classes. `SECURITY_CONFIG` is the root; it holds an optional description, a `realms` list of
 * `realm` elements and then a `default-realm`.
 */
package com.fensalor.security.config;

public interface Tags {
    String SECURITY_CONFIG = "security-config";
    String REALMS = "realms";
    String REALM = "realm";
    String DISPLAY_NAME = "display-name";
    String DESCRIPTION = "description";
    String DEFAULT_REALM = "default-realm";
    String ADMIN_NAME = "admin-name";
    String REALM_NAME = "realm-name";
    String PROVIDER_TYPE = "provider-type";
    String AUTHENTICATION_PROVIDER = "authentication-provider";
    String AUTHORIZATION_PROVIDER = "authorization-provider";
    String ATTRIBUTE = "attribute";
    /**
     * `NAME` and `VALUE` are read as XML attributes of an `attribute` element, not as child
     * elements.
     */
    String NAME = "name";
    String VALUE = "value";
    String CLASS = "class";
    
    // for rdbms
    String PWD_FIELD_RDBMS = "passwordField";
    /**
     * The RDBMS keys mix camelCase and hyphenated forms, so any code looking them up must use
     * these exact spellings.
     */
    String NEED_ENCODER_RDBMS = "needEncode";
    String ENCODE_CLASS_NAME_RDBMS = "encoder-class-name";
    String USERNAME_FIELD_RDBMS = "usernameField";
    String USERID_FIELD_RDBMS = "userIdField";
    String USER_TABLENAME_RDBMS = "user-table-name";
    String GROUP_TABLENAME_RDBMS = "group-table-name";
    String GROUPNAME_FIELD_RDBMS = "groupNameField";
    String GROUPID_FIELD_RDBMS = "groupIdField";
    String JOIN_TABLENAME_RDBMS = "join-table-name";
    String GROUP_JOINID_FIELD_RDBMS = "groupJoinIdField";
    String USER_JOINID_FIELD_RDBMS = "userJoinIdField";
    String QUERYBY_GROUPNAME_SQL_RDBMS = "query-by-groupname-sql";
    String DATASOURCE_JNDINAME = "datasource-jndi-name";
    String QUERYBY_USERNAME_SQL_RDBMS = "query-by-username-sql";
}
