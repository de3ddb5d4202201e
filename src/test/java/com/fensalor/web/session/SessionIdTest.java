package com.fensalor.web.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

/**
 * A session id travels in a cookie and in ";jsessionid=" and may carry a ".route" suffix that the
 * request strips at the first '.': the encoded id holds only letters, digits, '-' and '_', and
 * different bytes give different ids.
 */
public class SessionIdTest {

    @Test
    public void idsAreCookieSafeWithoutDotAndDistinct() {
        Random random = new Random(11);
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < 200; i++) {
            byte[] b = new byte[6 + 4 + 16];
            random.nextBytes(b);
            String id = new SessionId(b).getId();
            assertTrue(id, id.matches("[A-Za-z0-9_-]+"));
            assertEquals((b.length * 8 + 5) / 6, id.length());
            assertTrue(ids.add(id));
        }
        // the ids of bytes that differ only in their last bit differ too
        assertFalse(new SessionId(new byte[] {1, 2, 3, 4}).getId().equals(new SessionId(new byte[] {1, 2, 3, 5}).getId()));
    }
}
