package com.fensalor.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.BitSet;

/**
 * 此类实现了一个固定大小的bitset位图以及其所有相关函数
 * @see java.util.BitSet
 */
public class FixedBitSet implements Serializable {

	/** 版本信息 */
	private static final long serialVersionUID = 1L;

	/** bit set */
	private BitSet bitSet;

	/** 固定的bitset大小 */
	private final int size;

	/** 一个bit中应该占多少个byte */
	private final static int bit = 1;

	/**
	 * The size is fixed here and bounds every index check. A negative size makes the BitSet
	 * constructor throw NegativeArraySizeException.
	 */
	public FixedBitSet(int size) {
		this.bitSet = new BitSet(size);
		this.size = size;
	}

	/**
	 * With size 0 every index is out of range. clear, flip and nextClearBit/nextSetBit return
	 * early, while get and set throw.
	 */
	public FixedBitSet() {
		this.size = 0;
		this.bitSet = new BitSet(0);
	}

	/**
	 * 从byte数组恢复bitset，每个元素的低8位依次对应8个bit
	 *
	 * @param size
	 *            bitset大小
	 * @param bytes
	 *            由transform2byte产生的数组
	 */
	public FixedBitSet(int size, int[] bytes) {
		// Bit j of element k maps to index k*8+j, and only the low 8 bits of each element are
		// read. For example, {5, 2} sets bits 0, 2 and 9. A null or empty array leaves every bit
		// clear.
		this.size = size;
		this.bitSet = new BitSet(size);
		int index = 0;
		if (bytes != null && bytes.length != 0) {
			for (int b : bytes) {
				for (int j = 0; j < 8; j++) {
					if ((b & 1 << j) != 0) {
						bitSet.set(index);
					}
					index++;
				}
			}
		}
	}

	public int size() {
		return size;
	}

	/**
	 * Returns a value equal to the logical size( 1 + the index of the high
	 * bit) of this <code>BitSet</code>
	 *
	 * @return the logical size ( 1 + the index of the high bit ) of this
	 *         <code>BitSet</code>
	 * @see java.util.BitSet#length
	 */
	public int length() {
		return bitSet.length();
	}

	/**
	 * Returns the number of bits set to <code>true</code> in this
	 * <code>BitSet</code>.
	 *
	 * @return the number of bits set to <code>true</code> in this
	 *         <code>BitSet</code>
	 * @see java.util.BitSet#cardinality
	 */
	public int cardinality() {
		return bitSet.cardinality();
	}

	/**
	 * Sets all of the bits in this <code>BitSet</code> to false.
	 *
	 * @see java.util.BitSet#clear
	 */
	public void clear() {
		bitSet.clear();
	}

	/**
	 * Sets the bit specified by the index to <code>false</code>.
	 *
	 * @param index
	 *            the index of the bit to be cleared
	 * @exception IndexOutOfBoundsException
	 *                if the specified index is not in the range <code>0</code>
	 *                through <code>size-1</code>.
	 * @see java.util.BitSet#clear(int)
	 */
	public void clear(int index) {
		// A zero-size set ignores the call instead of throwing.
		if(size == 0) {
			return;
		}
		checkBitIndex(index);
		bitSet.clear(index);
	}

	/**
	 * Cloning this <code>BitSet</code> produces a new <code>BitSet</code>
	 * that is equal to it. The clone of the bit set is another bit set that has
	 * exactly the same bits set to <code>true</code> as this bit set and the
	 * same current sequence of computable bits as this bit set.
	 *
	 * @return a clone of this <code>BitSet</code>
	 * @see java.util.BitSet#clone()
	 */
	@Override
	public FixedBitSet clone() {
		// The BitSet is copied so the clone and this set never share bits. The copy replaces the
		// empty BitSet made by the constructor.
		BitSet bs = (BitSet) this.bitSet.clone();
		FixedBitSet fs = new FixedBitSet(this.size);
		fs.bitSet = bs;
		return fs;
	}

	/**
	 * Compares this object against the specified object. The result is
	 * <code>true</code> if the argument is a <code>FixedBitSet</code> with the
	 * same size and exactly the same bits set to <code>true</code>.
	 *
	 * @param obj
	 *            object to compare with
	 * @return <code>true</code> if the objects are the same
	 * @see java.lang.Object#equals
	 */
	@Override
	public boolean equals(Object obj) {
		// The instanceof test also returns false for null.
		if(!(obj instanceof FixedBitSet)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		FixedBitSet fs = (FixedBitSet) obj;
		// Size takes part in equality, so two sets with no bits set but different sizes are not
		// equal.
		return size == fs.size && this.bitSet.equals(fs.bitSet);
	}

	/**
	 * Performs a logical <b>AND </b> of this target bit set with the argument
	 * bit set. This bit set is modified so that each bit in it has the value
	 * <code>true</code> if and only if it both initially had the value
	 * <code>true</code> and the corresponding bit in the bit set argument also
	 * had the value <code>true</code>.
	 *
	 * @param fs
	 *            a bit set
	 * @see java.util.BitSet#and
	 */
	public void and(FixedBitSet fs) {
		// ANDing a set with an equal set changes nothing, so the call returns before the size
		// check.
		if (this.equals(fs)) {
			return;
		}
		// Both operands must have the same fixed size, or IllegalArgumentException is thrown.
		if (fs.size != size) {
			throw new IllegalArgumentException("not equal in size");
		}
		bitSet.and(fs.bitSet);
	}

	/**
	 * Clears all of the bits in this <code>BitSet</code> whose corresponding
	 * bit is set in the specified <code>BitSet</code>.
	 *
	 * @param fs
	 *            the <code>BitSet</code> with which to mask this
	 *            <code>BitSet</code>
	 * @see java.util.BitSet#andNot
	 */
	public void andNot(FixedBitSet fs) {
		if (fs.size != size) {
			throw new IllegalArgumentException("not equal in size");
		}
		bitSet.andNot(fs.bitSet);
	}

	/**
	 * Performs a logical <b>XOR</b> of this bit set with the bit set argument.
	 * This bit set is modified so that a bit in it has the value
	 * <code>true</code> if and only if one of the following statements holds:
	 * <p>
	 * The bit initially has the value <code>true</code>, and the corresponding
	 * bit in the argument has the value <code>false</code>. The bit initially
	 * has the value <code>false</code>, and the corresponding bit in the
	 * argument has the value <code>true</code>.
	 *
	 * @param fs
	 *            a bit set
	 * @see java.util.BitSet#xor
	 */
	public void xor(FixedBitSet fs) {
		if (fs.size != size) {
			throw new IllegalArgumentException("not equal in size");
		}
		bitSet.xor(fs.bitSet);
	}

	/**
	 * Performs a logical <b>OR</b> of this bit set with the bit set argument.
	 * This bit set is modified so that a bit in it has the value
	 * <code>true</code> if and only if it either already had the value
	 * <code>true</code> or the corresponding bit in the bit set argument has
	 * the value <code>true</code>.
	 *
	 * @param fs
	 *            a bit set
	 * @see java.util.BitSet#or
	 */
	public void or(FixedBitSet fs) {
		if (fs.size != size) {
			throw new IllegalArgumentException("not equal in size");
		}
		bitSet.or(fs.bitSet);
	}

	/**
	 * Sets the bit at the specified index to the complement of its current
	 * value.
	 *
	 * @param index
	 *            the index of the bit to flip
	 * @exception IndexOutOfBoundsException
	 *                if the specified index is not in the range <code>0</code>
	 *                through size <code>-1</code>
	 * @see java.util.BitSet#flip(int)
	 */
	public void flip(int index) {
		if( size == 0) {
			return;
		}
		checkBitIndex(index);
		bitSet.flip(index);
	}

	/**
	 * Sets each bit from the specified <code>fromIndex</code> (inclusive) to
	 * the specified <code>toIndex</code> (exclusive) to the complement of its
	 * current value.
	 *
	 * @param fromIndex
	 *            index of the first bit to flip
	 * @param toIndex
	 *            index after the last bit to flip
	 * @exception IndexOutOfBoundsException
	 *                if <code>fromIndex</code> is negative, or
	 *                <code>toIndex</code> is negative, or
	 *                <code>fromIndex</code> is larger than <code>toIndex</code>
	 * @see java.util.BitSet#flip(int, int)
	 */
	public void flip(int fromIndex, int toIndex) {
		if (size == 0) {
			return;
		}
		// Both fromIndex and toIndex-1 must lie in 0..size-1, so toIndex may equal size. With size
		// 8, flip(2, 8) checks 2 and 7. An empty range at 0, flip(0, 0), checks -1 and throws.
		checkBitIndex(fromIndex);
		checkBitIndex(toIndex - 1);
		bitSet.flip(fromIndex, toIndex);
	}

	/**
	 * Returns the value of the bit with the specified index.
	 *
	 * @param index
	 *            the index of a bit
	 * @return the value of the bit with the specified index
	 * @exception IndexOutOfBoundsException
	 *                if the specified index is not in the range <code>0</code>
	 *                through size <code>-1</code>
	 * @see java.util.BitSet#get(int)
	 */
	public boolean get(int index) {
		// Unlike clear and flip, a zero-size set throws here.
		checkBitIndex(index);
		return bitSet.get(index);
	}

	/**
	 * Returns <code>true</code> if this <code>BitSet</code> contains no bits
	 * that are set to <code>true</code>.
	 *
	 * @return <code>true</code> if this <code>BitSet</code> contains no bits
	 *         that are set to <code>true</code>
	 * @see java.util.BitSet#isEmpty()
	 */
	public boolean isEmpty() {
		return bitSet.isEmpty();
	}

	/**
	 * returns the index of the first bit that is set to <code>false</code>
	 * that occurs on or after the specified starting index.
	 *
	 * @param fromIndex
	 *            the index to start checking from (inclusive)
	 * @return the index of the next clear bit
	 * @exception IndexOutOfBoundsException
	 *                if the specified index is negative
	 * @see java.util.BitSet#nextClearBit(int)
	 */
	public int nextClearBit(int fromIndex) {
		if( size == 0) {
			return -1;
		}
		// The BitSet always finds a clear bit past its last set bit. When every bit below size is
		// set, the answer is size, and it is reported as -1. For example, size 8 with all bits set
		// gives -1.
		checkBitIndex(fromIndex);
		int index = bitSet.nextClearBit(fromIndex);
		return index >= size ? -1 : index;
	}

	/**
	 * Returns the index of the first bit that is set to <code>true</code>
	 * that occurs on or after the specified starting index. If no such bit
	 * exists then <code>-1</code> is returned.
	 *
	 * @param fromIndex
	 *            the index to start checking from (inclusive)
	 * @return the index of the next set bit
	 * @exception IndexOutOfBoundsException
	 *                if the specified index is negative
	 * @see java.util.BitSet#nextSetBit(int)
	 */
	public int nextSetBit(int fromIndex) {
		if( size == 0) {
			return -1;
		}
		checkBitIndex(fromIndex);
		int index = bitSet.nextSetBit(fromIndex);
		// Any index at or past size is reported as -1, the same as when no bit is set.
		return index >= size ? -1 : index;
	}

	/**
	 * Sets the bit at the specified index to <code>true</code>.
	 *
	 * @param index
	 *            a bit index
	 * @exception IndexOutOfBoundsException
	 *                if the specified index is not in the range <code>0</code>
	 *                through size <code>-1</code>
	 * @see java.util.BitSet#set(int)
	 */
	public void set(int index) {
		checkBitIndex(index);
		bitSet.set(index);
	}

	/**
	 * Sets the bit at the specified index to the specified value.
	 *
	 * @param bitIndex
	 *            a bit index
	 * @param value
	 *            a boolean value to set
	 * @exception IndexOutOfBoundsException
	 *                if <code>bitIndex</code> is not in the range
	 *                <code>0</code> through size <code>-1</code>
	 * @see java.util.BitSet#set(int, boolean)
	 */
	public void set(int bitIndex, boolean value) {
		checkBitIndex(bitIndex);
		bitSet.set(bitIndex, value);
	}

	/**
	 * Sets the bits from the specified <code>fromIndex</code> (inclusive) to
	 * the specified <code>toIndex</code> (exclusive) to <code>true</code>.
	 *
	 * @param fromIndex
	 *            index of the first bit to be set
	 * @param toIndex
	 *            index after the last bit to be set
	 * @exception IndexOutOfBoundsException
	 *                if <code>fromIndex</code> is negative, or
	 *                <code>toIndex</code> is negative, or
	 *                <code>fromIndex</code> is larger than <code>toIndex</code>
	 * @see java.util.BitSet#set(int, int)
	 */
	public void set(int fromIndex, int toIndex) {
		// The same range rule as flip applies: fromIndex and toIndex-1 must both be in 0..size-1.
		checkBitIndex(fromIndex);
		checkBitIndex(toIndex - 1);
		bitSet.set(fromIndex, toIndex);
	}

	/**
	 * Sets the bits from the specified <code>fromIndex</code> (inclusive) to
	 * the specified <code>toIndex</code> (exclusive) to the specified value.
	 *
	 * @param fromIndex
	 *            index of the first bit to be set
	 * @param toIndex
	 *            index after the last bit to be set
	 * @param value
	 *            value to set the selected bits to
	 * @exception IndexOutOfBoundsException
	 *                if <code>fromIndex</code> is negative, or
	 *                <code>toIndex</code> is negative, or
	 *                <code>fromIndex</code> is larger than <code>toIndex</code>
	 * @see java.util.BitSet#set(int, int, boolean)
	 */
	public void set(int fromIndex, int toIndex, boolean value) {
		checkBitIndex(fromIndex);
		checkBitIndex(toIndex - 1);
		bitSet.set(fromIndex, toIndex, value);
	}

	@Override
	public int hashCode() {
		// Adding size keeps hashCode consistent with equals, which also compares size.
		return bitSet.hashCode() + size;
	}

	/**
	 * 从bitset里面转换成byte数组
	 *
	 * @return byte数组
	 */
	public int[] transform2byte() {
		if (size == 0) {
			return new int[0];
		}
		// One element holds 8 bits, rounded up. For example, size 10 gives 2 elements.
		int len = size % 8 == 0 ? size / 8 : ( size / 8) + 1;
		int[] result = new int[len];
		int count = 0;
		int temp = 0;
		int index = 0;
		// Bit i goes to bit i%8 of element i/8, which is the layout the int[] constructor reads
		// back. With size 10 and bits 0, 2 and 9 set, the result is {5, 2}.
		for(int i = 0; i< size; i++) {
			if(count == 8) {
				count = 0;
				result[index++] = temp;
				temp = 0;
			}
			if(this.bitSet.get(i)) {
				temp += 1 << count;
			}
			count ++;
		}
		// For any nonzero size, count is at least 1 here. The last group is always stored by this
		// line, whether it is full or partial.
		if(count != 0) {
			result[index] = temp;
		}
		return result;
	}

	/**
	 * 确定给出的index在bit所允许的范围内
	 *
	 * @param index
	 *            需要验证的index下标
	 * @throws IndexOutOfBoundsException
	 *             数组越界异常
	 */
	private void checkBitIndex(int index) {
		// The valid range is 0 through size-1 inclusive.
		if (index >= size || index < 0) {
			throw new IndexOutOfBoundsException(String.format("%d is out of 0 to %d",
					index, size - 1));
		}
	}

	/**
	 * 持久化bitset的某个bit
	 *
	 * @param raf
	 *            RandomAccessFile
	 * @param index
	 *            某个bit的index
	 * @param value
	 *            要写入的bit值
	 * @param startPosition
	 *            bitset的开始偏移量
	 * @param fsync
	 *            raf刷新到磁盘
	 * @throws IOException
	 *             读写异常
	 */
	public void pesistence(RandomAccessFile raf, int index, boolean value, long startPosition, boolean fsync)
			throws IOException {
		// Each bit takes one byte in the file, at startPosition + index. writeBoolean stores 1 for
		// true and 0 for false. Only the file is written; the in-memory bits are left unchanged.
		checkBitIndex(index);
		raf.seek(startPosition + index);
		raf.writeBoolean(value);
		if(fsync) {
			try {
				// A failed sync is reported to the caller, and the byte has already been written by then.
				raf.getFD().sync();
			} catch(Exception e) {
				// 同步失败时向调用方抛出异常
				throw new IOException("sync failed", e);
			}
		}
	}

	/**
	 * 读入持久化的数据
	 *
	 * @param raf
	 *            RandomAccessFile
	 * @param startPosition
	 *            持久化的开始位置
	 * @throws IOException
	 *             读写异常
	 */
	public void initFromPesistence(RandomAccessFile raf, long startPosition) throws IOException {
		// Reads up to size bytes from startPosition, and any nonzero byte sets its bit. Bits are
		// only set, never cleared, so bits already set stay set. Hitting end of file early leaves
		// the remaining bits unchanged.
		raf.seek(startPosition);
		try {
			for(int i = 0; i < size; i++) {
				if(raf.readBoolean()) {
					bitSet.set(i);
				}

			}
		} catch(EOFException e) {
			// 如果提前到达文件末尾不做处理
		}
	}
}
