/*
 * Checks that NamingUtils turns CORBA name components into a stringified name and back, rejects an
 * empty component, and escapes a stringified name for a corbaname URL.
 */
package com.fensalor.naming.ins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.InvalidName;

public class NamingUtilsTest {

    @Test
    public void stringifiedNamesEscapeSeparatorsAndRoundTrip() throws Exception {
        NameComponent[] n = {
            new NameComponent("a/b", ""), new NameComponent("c", "k.d"), new NameComponent("", "")
        };
        String s = NamingUtils.to_string(n);
        // The slash in the first id and the dot in the second kind are backslash-escaped, a
        // component with an empty kind gets no dot, and a component with empty id and kind is
        // written as a lone dot.
        assertEquals("a\\/b/c.k\\.d/.", s);
        NameComponent[] back = NamingUtils.to_name(s);
        assertEquals(3, back.length);
        assertEquals("a/b", back[0].id);
        assertEquals("k.d", back[1].kind);
        assertEquals("", back[2].id);
        assertEquals("", back[2].kind);
    }

    @Test(expected = InvalidName.class)
    public void emptyComponentIsInvalid() throws Exception {
        // The two adjacent slashes leave a component with nothing between them.
        NamingUtils.to_name("a//b");
    }

    @Test
    public void urlEscapesWhatAUrlCannotCarry() throws Exception {
        // The space becomes %20, while the slash stays as the separator of components.
        assertEquals("corbaname::1.2@h:6888#a/b%20c",
                     NamingUtils.to_url(":1.2@h:6888", "a/b c"));
    }
}
