/*
 * Fills a ChannelInputBuffer from a channel over two fixed bytes, the first 0xFF, and reads them
 * back one at a time.
 */
package com.fensalor.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;

import org.junit.Test;

public class ChannelInputBufferTest {
    /** A 0xFF byte reads as 255, not as -1 (end of data). */
    @Test
    public void highBytesAreNotEndOfData() throws Exception {
	ChannelInputBuffer in = new ChannelInputBuffer(ByteBuffer.allocate(24));
	in.fill(Channels.newChannel(new ByteArrayInputStream(new byte[] {(byte) 0xFF, 'A'})));
	assertEquals(0xFF, in.get());
	assertEquals('A', in.get());
    }
}
