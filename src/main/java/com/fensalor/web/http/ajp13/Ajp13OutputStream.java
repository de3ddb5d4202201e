/*
 * Writes response bodies for AJP 1.3, either as chunks or split into messages of at most 8188
 * bytes each.
 */
package com.fensalor.web.http.ajp13;

import com.fensalor.web.http.HttpOutputStream;
import com.fensalor.web.http.ajp.AJPProtocol;

import java.io.IOException;
import java.io.OutputStream;

public final class Ajp13OutputStream extends HttpOutputStream {
	private final int MAX_BODY_SIZE = 8 * 1024 - 4;

	Ajp13OutputStream(AJPProtocol http, OutputStream out) {
		super(http, out);
	}

	public void doWrite(byte[] b, int off, int len) throws IOException {
		// When the protocol allows chunked transfer, the whole buffer goes to writeChunk.
		if (http.canChunkTransfer()) {
			writeChunk(b, off, len);
		} else {
			int headerSize = 0;
			int payloadSize = 0;
			int maxBodySize = MAX_BODY_SIZE - headerSize - payloadSize;
			// Ceiling division: 20000 bytes give 2 + 1 = 3 chunks of 8188, 8188 and 3624; len 0
			// sends nothing.
			int nChunks = len / maxBodySize + (len % maxBodySize > 0 ? 1 : 0);

			for (int chunkIdx = 0; chunkIdx < nChunks; chunkIdx++) {
				int offset = chunkIdx * maxBodySize + off;
				int chunkSize = len - chunkIdx * maxBodySize > maxBodySize ? maxBodySize
						: len - chunkIdx * maxBodySize;
				assert (http instanceof AJP13Protocol);
				((AJP13Protocol) http).sendBodyChunk(out, b, offset, chunkSize);
			}
		}
	}
}
