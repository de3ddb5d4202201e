/*
 * Reads just enough of a compiled class file to learn its superclass, its interfaces and
 * descriptor-shaped strings, without loading the class. readClass walks the header and constant
 * pool in order, keeping only Class and Utf8 entries by pool index. It then resolves super_class
 * and each interface through a Class entry to its Utf8 name. The static byte helpers decode
 * big-endian unsigned values from the kept entries' bytes. Reading stops after the interface
 * table.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SimpleClassReader {
	
	private static final int CONSTANT_Class = 7;
	
	private static final int CONSTANT_Fieldref = 9;
	
	private static final int CONSTANT_Methodref = 10;
	
	private static final int CONSTANT_InterfaceMethodref = 11;
	
	private static final int CONSTANT_String = 8;
	
	private static final int CONSTANT_Integer = 3;
	
	private static final int CONSTANT_Float = 4;
	
	private static final int CONSTANT_Long = 5;
	
	private static final int CONSTANT_Double = 6;
	
	private static final int CONSTANT_NameAndType = 12;
	
	private static final int CONSTANT_Utf8 = 1;
	
	private static final int CONSTANT_MethodHandle = 15;
	
	private static final int CONSTANT_MethodType = 16;
	
	private static final int CONSTANT_InvokeDynamic = 18;
	
	private static final int CONSTANT_Dynamic = 17;
	
	private static final int CONSTANT_Module = 19;
	
	private static final int CONSTANT_Package = 20;

	/**
	 * Maps each constant tag to the fixed byte count after the tag. Utf8 is absent because its
	 * length is read from the stream, and unknown tags give null.
	 */
	private static Map<Integer, Integer> constantLenTable = Utils.newMap();
	static {
		constantLenTable.put(CONSTANT_Class, 2);
		constantLenTable.put(CONSTANT_Fieldref, 4);
		constantLenTable.put(CONSTANT_Methodref, 4);
		constantLenTable.put(CONSTANT_InterfaceMethodref, 4);
		constantLenTable.put(CONSTANT_String, 2);
		constantLenTable.put(CONSTANT_Integer, 4);
		constantLenTable.put(CONSTANT_Float, 4);
		constantLenTable.put(CONSTANT_Long, 8);
		constantLenTable.put(CONSTANT_Double, 8);
		constantLenTable.put(CONSTANT_NameAndType, 4);
		constantLenTable.put(CONSTANT_MethodHandle, 3);
		constantLenTable.put(CONSTANT_MethodType, 2);
		constantLenTable.put(CONSTANT_InvokeDynamic, 4);
		constantLenTable.put(CONSTANT_Dynamic, 4);
		constantLenTable.put(CONSTANT_Module, 2);
		constantLenTable.put(CONSTANT_Package, 2);
	}
	
	static ClassInfo readClass(InputStream input) throws IOException {
		// Fields are consumed in class-file order, so each read must stay in sequence even when
		// its value is ignored.
		DataInputStream din = new DataInputStream(new BufferedInputStream(input));
		// read magic number
		din.readInt();

		// read version
		din.readUnsignedShort();
		din.readUnsignedShort();

		ClassInfo classInfo = new ClassInfo();
		// Pool entries are numbered from 1 to count-1, and the kept entries are keyed by that
		// index.
		int count = din.readUnsignedShort();
		Integer length;
		Map<Integer, CpInfo> cpInfos = new LinkedHashMap<Integer, CpInfo>();
		for (int i = 1; i < count; i++) {// read constant pool
			int tag = din.readUnsignedByte();
			boolean twoEntriesForOne = false;
			
			if (tag == CONSTANT_Utf8) {
				length = din.readUnsignedShort();
			}else {
				length = constantLenTable.get(tag);
				// Long and Double take two pool slots, so the index skips one extra slot after
				// them.
				if (tag ==CONSTANT_Long || tag == CONSTANT_Double) {
					twoEntriesForOne = true;
				}
			}
			
			// An unknown tag fails here, because its size cannot be known and the rest of the
			// stream could not be parsed.
			if (length == null) {
				throw new ClassFormatError("Unknown Constant Type: " + tag + " in cp_info[" + i + "].");
			}
			
			byte[] bytes = new byte[length];
			try {
				din.readFully(bytes, 0, length);
			} catch (EOFException e) {
				throw new ClassFormatError("Constant pool cp_info[" + i + "](tag type: " + tag + ") uncomplete");
			}
			
			// Other entry types are read only to advance the stream and are not kept.
			if (tag == CONSTANT_Class || tag == CONSTANT_Utf8) {
				cpInfos.put(Integer.valueOf(i), new CpInfo(tag, bytes));
				
				if (tag == CONSTANT_Utf8) {
					String value = new String(bytes, "utf8");
					// Any Utf8 value shaped like a type descriptor, such as
					// "Ljava/lang/Deprecated;", is collected into annotations.
					if (value.startsWith("L") && value.endsWith(";")) {
					     classInfo.annotations.add(value);
					}
				}
			}
			
			if (twoEntriesForOne) {
				i++;
			}
		}

		// read access flag
		din.readUnsignedShort();

		// read this_class
		din.readUnsignedShort();

		int superIndex = din.readUnsignedShort();
		// A zero super_class leaves superClass null.
		CpInfo cpInfo = superIndex == 0 ? null : cpInfos.get(Integer.valueOf(superIndex));
		if (superIndex != 0 && cpInfo.tag != CONSTANT_Class) {
			throw new ClassFormatError("super_class NOT point to a CONSTANT_Class");
		}
		CpInfo refInfo;
		// A Class entry's info holds a 2-byte name index; bytes 0x00 0x05 give index 5.
		int index = superIndex == 0 ? 0 : readUnsignedShort(cpInfo.info);
		if (index > 0) {
			refInfo = cpInfos.get(Integer.valueOf(index));
			if (refInfo.tag != CONSTANT_Utf8) {
				throw new ClassFormatError("The name_index of super_class NOT point to a CONSTANT_Utf8");
			}
			// Stored in the class file's internal form with slashes, such as "java/lang/Object".
			classInfo.superClass = new String(refInfo.info, Charset.forName("utf8"));
		}

		count = din.readUnsignedShort();// read interfaces count
		for (int i = 0; i < count; i++) {
			// An index that names an entry not kept, such as a Long, yields null here and fails on
			// the tag check.
			cpInfo = cpInfos.get(Integer.valueOf(din.readUnsignedShort()));
			if (cpInfo.tag != CONSTANT_Class) {
				throw new ClassFormatError("interface[" + i + "] NOT point to a CONSTANT_Class");
			}
			refInfo = cpInfos.get(Integer.valueOf(readUnsignedShort(cpInfo.info)));
			if (refInfo.tag != CONSTANT_Utf8) {
				throw new ClassFormatError("The name_index of interface NOT point to a CONSTANT_Utf8");
			}
			classInfo.interfaces.add(new String(refInfo.info, Charset.forName("utf8")));
		}

		return classInfo;
	}

	private static void displayCpInfos(Set<CpInfo> cpInfos) {
		for (CpInfo cpInfo : cpInfos) {
			int tag = cpInfo.tag;
			System.out.print("\t: tag: " + tag);
			switch (tag) {
			case CONSTANT_Class:
				System.out.println(" CONSTANT_Class");
				break;
			case CONSTANT_Fieldref:
				System.out.println(" CONSTANT_Fieldref");
				break;
			case CONSTANT_Methodref:
				System.out.println(" CONSTANT_Methodref");
				break;
			case CONSTANT_InterfaceMethodref:
				System.out.println(" CONSTANT_InterfaceMethodref");
				break;
			case CONSTANT_String:
				System.out.println(" CONSTANT_String");
				break;
			case CONSTANT_Integer:
				System.out.println(" CONSTANT_Integer");
				break;
			case CONSTANT_Float:
				System.out.println(" CONSTANT_Float");
				break;
			case CONSTANT_Long:
				System.out.println(" CONSTANT_Long");
				break;
			case CONSTANT_Double:
				System.out.println(" CONSTANT_Double");
				break;
			case CONSTANT_NameAndType:
				System.out.println(" CONSTANT_NameAndType");
				break;
			case CONSTANT_Utf8:
				System.out.print(" CONSTANT_Utf8 ");
				System.out.println(new String(cpInfo.info, Charset.forName("utf8")));
				break;
			case CONSTANT_MethodHandle:
				System.out.println(" CONSTANT_MethodHandle");
				break;
			case CONSTANT_MethodType:
				System.out.println(" CONSTANT_MethodType");
				break;
			case CONSTANT_InvokeDynamic:
				System.out.println(" CONSTANT_InvokeDynamic");
				break;
			}
		}
	}

	/**
	 * Result of readClass; superClass is null when the class has none.
	 */
	static class ClassInfo {
		String superClass;
		
		Set<String> interfaces = Utils.newSet();
		
		Set<String> annotations = Utils.newSet();
	}

	/**
	 * Raw tag and info bytes of a kept pool entry.
	 */
	private static class CpInfo {
		int tag;
		byte[] info;

		CpInfo(int tag, byte[] info) {
			this.tag = tag;
			this.info = info;
		}
	}
	
	public static final int readUnsignedByte(byte[] buffer) {
		return readUnsignedByte(buffer, 0);
	}
	
	public static final int readUnsignedByte(byte[] buffer, int offset) {
		return buffer[offset] & 0xFF;
	}
	
	public static final int readUnsignedShort(byte[] buffer) {
		return readUnsignedShort(buffer, 0);
	}
	
	/**
	 * Big-endian: bytes 0x01 and 0x02 give 258. Two bytes must exist from the offset.
	 */
	public static final int readUnsignedShort(byte[] buffer, int offset) {
		int c1 = buffer[offset] & 0xFF;
		int c2 = buffer[offset + 1] & 0xFF;
		return (c1 << 8) + (c2 << 0);
	}
	
	public static final int readInt(byte[] buffer) {
		return readInt(buffer, 0);
	}
	
	/**
	 * Big-endian 32-bit. Four 0xFF bytes give -1 because the top byte reaches the sign bit.
	 */
	public static final int readInt(byte[] buffer, int offset) {
		int c1 = buffer[offset] & 0xFF;
		int c2 = buffer[offset + 1] & 0xFF;
		int c3 = buffer[offset + 2] & 0xFF;
		int c4 = buffer[offset + 3] & 0xFF;
		return (c1 << 24) + (c2 << 16) + (c3 << 8) + (c4 << 0);
	}
}
