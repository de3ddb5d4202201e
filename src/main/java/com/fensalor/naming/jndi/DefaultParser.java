package com.fensalor.naming.jndi;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names of the transient and CosNaming contexts: atoms separated by '/', with '\' as
 * escape and quotes allowed. Empty atoms are dropped, so "/x" and "x/" both give the single atom
 * "x" and "" gives an empty name.
 */
public class DefaultParser implements NameParser {

    private static final Properties syntax = new Properties();
    static {
        syntax.put("jndi.syntax.direction", "left_to_right");
        syntax.put("jndi.syntax.separator", "/");
        syntax.put("jndi.syntax.escape", "\\");
        syntax.put("jndi.syntax.beginquote", "\"");
        syntax.put("jndi.syntax.beginquote2", "'");
    }

    public Name parse(String name) throws NamingException {
        Name n = new CompoundName(name, syntax);
        for (int i = n.size() - 1; i >= 0; i--) {
            if (n.get(i).length() == 0)
                n.remove(i);
        }
        return n;
    }
}
