package com.fensalor.transaction.ots;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A log file opened for random access. Modes: MODE_READ read only, MODE_READ_WRITE read/write,
 * MODE_SYNC read/write with every write reaching the disk at once (the cover file).
 */
class FileLogIO {
	static final int MODE_READ = 1;
	static final int MODE_READ_WRITE = 2;
	static final int MODE_SYNC = 10;

	/** fileSeek from the start of the file */
	static final int SEEK_SET = 1;
	/** fileSeek from the current position */
	static final int SEEK_CUR = 2;
	/** fileSeek from the end of the file */
	static final int SEEK_END = 3;

	private File file;
	private RandomAccessFile raf;

	FileLogIO(File file, int mode) throws LogException {
		this.file = file;
		String m;
		switch (mode) {
		case MODE_READ:
			m = "r";
			break;
		case MODE_SYNC:
			m = "rwd";
			break;
		default:
			m = "rw";
			break;
		}
		try {
			raf = new RandomAccessFile(file, m);
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads until the buffer is full or the file ends; returns the count read (-1 at the end).
	 */
	int fileRead(byte[] buf) throws LogException {
		try {
			int n = 0;
			while (n < buf.length) {
				int r = raf.read(buf, n, buf.length - n);
				if (r < 0) {
					return n == 0 ? -1 : n;
				}
				n += r;
			}
			return n;
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Fills each buffer in turn from the current position; returns the total read.
	 */
	int readVector(byte[][] bufs) throws LogException {
		int total = 0;
		for (byte[] buf : bufs) {
			int n = fileRead(buf);
			if (n < buf.length) {
				throw new LogException(file + ": short read");
			}
			total += n;
		}
		return total;
	}

	void fileWrite(byte[] buf) throws LogException {
		try {
			raf.write(buf);
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}

	void fileSeek(long pos, int whence) throws LogException {
		try {
			switch (whence) {
			case SEEK_CUR:
				pos += raf.getFilePointer();
				break;
			case SEEK_END:
				pos += raf.length();
				break;
			default:
				break;
			}
			raf.seek(pos);
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}

	void fileSync() throws LogException {
		try {
			raf.getFD().sync();
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}

	void fileClose() throws LogException {
		try {
			raf.close();
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}
}
