/*
 * Builds, stores and reads source maps that link lines of generated Java output back to lines of
 * their input files, and embeds them in compiled class files. Callers record ranges with
 * addLineInfo, and createSmap then sorts them by output line and renders the SMAP text. writeSmap
 * patches that text into a class file as a SourceDebugExtension attribute, with addSmap copying
 * the class structure piece by piece. The reading path walks the same class structure and reads
 * only the constant pool and the final class attributes. parseSmap turns the attribute text back
 * into a Smap, whose findInputLine maps an output line to an input Location.
 */
package com.fensalor.web.jsp.compiler;

import com.fensalor.util.Utils;
import com.fensalor.web.jsp.util.Location;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Parser and format of Source Map.
 * 
 * <pre>
 * SMAP
 * [output class file name]
 * [default stratum id]
 * *S [stratum id]
 * *F
 * [input source file name]
 * [input source file path]
 * *L
 * [input start line]([#Integer])?(,[Integer])? ":" [output start line] (, [Integer])?
 * </pre>
 */
public class Smap {
	/**
	 * One mapping range: repeatCount consecutive input lines starting at inputStartLine, each
	 * covering outputLineIncrement output lines starting at outputStartLine; a non-null innerClass
	 * ties the range to one inner class so createSmap can filter on it.
	 */
	public static class LineInfo {
		public final String fileName;
		public final String innerClass;
		public final int inputStartLine;
		public final int repeatCount;
		public final int outputStartLine;
		public final int outputLineIncrement;

		LineInfo(String fileName, String innerClass, int inputStartLine,
				int repeatCount, int outputStartLine, int outputLineIncrement) {
			this.fileName = fileName;
			this.innerClass = innerClass;
			this.inputStartLine = inputStartLine;
			this.repeatCount = repeatCount;
			this.outputStartLine = outputStartLine;
			this.outputLineIncrement = outputLineIncrement;
		}
	}

	private String outputFileName;

	/**
	 * Written both as the default stratum and as the single *S section.
	 */
	private String defaultStratum = "JSP";

	/**
	 * Ranges in insertion order until createSmap sorts this list in place by output start line.
	 */
	private List<LineInfo> lineMap = Utils.newList();

	public String getOutputFileName() {
		return outputFileName;
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public String getDefaultStratum() {
		return defaultStratum;
	}

	public void setDefaultStratum(String defaultStratum) {
		this.defaultStratum = defaultStratum;
	}

	/**
	 * A read-only view, so it still reflects later additions and the reordering done by
	 * createSmap.
	 */
	public List<LineInfo> getLineMap() {
		return Collections.unmodifiableList(lineMap);
	}

	public void addLineInfo(String fileName, String innerClass,
			int inputStartLine, int repeatCount, int outputStartLine,
			int outputLineIncrement) {
		LineInfo info = new LineInfo(fileName, innerClass, inputStartLine,
				repeatCount, outputStartLine, outputLineIncrement);
		lineMap.add(info);
	}

	public Location findInputLine(int line) {
		for (LineInfo info : lineMap) {
			int outputStartLine = info.outputStartLine;
			// The end is exclusive; an increment of zero gives an empty span, so the division
			// below is never reached with a zero divisor.
			int outputEndLine = info.outputStartLine + info.repeatCount
					* info.outputLineIncrement;
			if (line >= outputStartLine && line < outputEndLine) {
				int offset = (line - info.outputStartLine)
						/ info.outputLineIncrement;
				return new Location(info.fileName, info.inputStartLine + offset);
			}
		}
		return null;
	}

	// -- Creating SMAP --

	public byte[] createSmap(String filterInnerClass) {
		// With a null filter only ranges without an inner class are kept, otherwise only ranges
		// whose innerClass equals the filter. File names get indexes in order of first use.
		List fileNames = Utils.newList();
		StringBuffer lineBuffer = new StringBuffer();
		// Starts at 0 to match the file id that readLineMap assumes before any # appears, so
		// entries for the first file never need the marker.
		int lastFileIndex = 0;
		int lineCount = 0;

		Comparator comparator = new Comparator<LineInfo>() {
			@Override
			public int compare(LineInfo info, LineInfo info1) {
				return info.outputStartLine - info1.outputStartLine;
			}
		};
		// Sorting changes lineMap itself, so later findInputLine calls search in output-line
		// order.
		Collections.sort(lineMap, comparator);

		for (LineInfo info : lineMap) {
			if (filterInnerClass == null && info.innerClass != null)
				continue;
			if (filterInnerClass != null
					&& !filterInnerClass.equals(info.innerClass))
				continue;
			String fileName = info.fileName;
			int fileIndex = fileNames.indexOf(fileName);
			if (fileIndex == -1) {
				fileIndex = fileNames.size();
				fileNames.add(fileName);
			}

			// Example: input 12 in file 1 after entries for file 0, repeat 3, output 40, increment
			// 2 gives "12#1,3:40,2"; counts and increments of 1 are omitted.
			lineBuffer.append(info.inputStartLine);
			if (fileIndex != lastFileIndex) {
				lineBuffer.append('#').append(fileIndex);
				lastFileIndex = fileIndex;
			}
			if (info.repeatCount > 1)
				lineBuffer.append(',').append(info.repeatCount);

			lineBuffer.append(':').append(info.outputStartLine);
			if (info.outputLineIncrement > 1)
				lineBuffer.append(',').append(info.outputLineIncrement);

			lineBuffer.append('\n');
			++lineCount;
		}

		// Null lets writeSmap leave the class file untouched.
		if (lineCount == 0)
			return null;

		StringBuffer result = new StringBuffer();
		result.append("SMAP\n");
		result.append(outputFileName).append('\n');
		result.append(defaultStratum).append('\n');

		result.append("*S ").append(defaultStratum).append('\n');
		result.append("*F\n");
		for (int i = 0; i < fileNames.size(); i++) {
			String fileName = (String) fileNames.get(i);
			// Keeps the part after the last '/'; with no slash lastIndexOf gives -1, so the whole
			// name is used.
			String displayFileName = fileName.substring(
					fileName.lastIndexOf('/') + 1, fileName.length());
			// Each entry is "+ id name" followed by a line with the full path, which readFileMap
			// recognises by the leading plus.
			result.append("+ ").append(i).append(' ')
					.append(displayFileName).append('\n').append(fileName)
					.append('\n');
		}

		result.append("*L\n");
		result.append(lineBuffer.toString());
		result.append("*E\n");

		try {
			return result.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The Java platform always supports UTF-8, so this branch is not reached.
			throw new InternalError();
		}
	}

	public void writeSmap(File classFile, String innerClass) throws IOException {
		byte[] contents = createSmap(innerClass);
		if (contents == null)
			return;
		writeSourceDebugExtension(classFile, contents);
	}

	/**
	 * Reads the whole class into memory, rewrites it with addSmap and overwrites the same file.
	 */
	public static void writeSourceDebugExtension(File classFile, byte[] smap)
			throws IOException {
		if (classFile.exists() == false)
			throw new FileNotFoundException(classFile.toString());

		byte[] classBytes = new byte[(int) classFile.length()];
		FileInputStream fin = new FileInputStream(classFile);
		fin.read(classBytes);
		fin.close();

		classBytes = addSmap(classBytes, smap);

		OutputStream out = new FileOutputStream(classFile);
		out.write(classBytes);
		out.close();
	}

	/**
	 * Constant pool tags from the class file format; each tag fixes how many bytes its entry
	 * occupies.
	 */
	private static final int CONSTANT_Utf8 = 1;
	private static final int CONSTANT_Integer = 3;
	private static final int CONSTANT_Float = 4;
	private static final int CONSTANT_Long = 5;
	private static final int CONSTANT_Double = 6;
	private static final int CONSTANT_Class = 7;
	private static final int CONSTANT_String = 8;
	private static final int CONSTANT_Fieldref = 9;
	private static final int CONSTANT_Methodref = 10;
	private static final int CONSTANT_InterfaceMethodref = 11;
	private static final int CONSTANT_NameAndType = 12;
	private static final int CONSTANT_MethodHandle = 15;
	private static final int CONSTANT_MethodType = 16;
	private static final int CONSTANT_Dynamic = 17;
	private static final int CONSTANT_InvokeDynamic = 18;
	private static final int CONSTANT_Module = 19;
	private static final int CONSTANT_Package = 20;

	private static final String SDE_NAME = "SourceDebugExtension";

	/**
	 * The constant-pool count and the class-attribute count are written as read and patched at the
	 * end, because a new name entry or attribute can be added only after copying has begun. Any
	 * existing class-level SourceDebugExtension is dropped, and the new one is appended last.
	 */
	private static byte[] addSmap(byte[] classBytes, byte[] smap)
			throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				classBytes));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		// Magic number plus minor and major version.
		copy(in, out, 8);
		int constantPoolCountPos = bytes.size();
		int constantPoolCount = in.readUnsignedShort();
		out.writeShort(constantPoolCount);

		int sdeIndex = copyConstantPool(in, out, constantPoolCount);
		if (sdeIndex < 0) {
			writeUtf8(out, SDE_NAME);
			// Valid indexes run from 1 to count-1, so the new entry takes index count. Example:
			// count 50 holds entries 1 to 49, the new name gets 50 and the count becomes 51.
			sdeIndex = constantPoolCount++;
		}

		// Access flags, this_class and super_class.
		copy(in, out, 6);
		copyInterfaces(in, out);
		copyMembers(in, out); // Fields
		copyMembers(in, out); // Methods

		int attrCountPos = bytes.size();
		int attributeCount = in.readUnsignedShort();
		out.writeShort(attributeCount);
		// When an old attribute was dropped, the new one replaces it and the count stays the same;
		// otherwise it grows by one.
		if (!copyAttributes(in, out, attributeCount, sdeIndex))
			attributeCount++;
		out.writeShort(sdeIndex);
		out.writeInt(smap.length);
		out.write(smap);

		byte[] result = bytes.toByteArray();
		// Big-endian patch of the two-byte counts at their recorded positions.
		result[constantPoolCountPos] = (byte) (constantPoolCount >> 8);
		result[constantPoolCountPos + 1] = (byte) constantPoolCount;
		result[attrCountPos] = (byte) (attributeCount >> 8);
		result[attrCountPos + 1] = (byte) attributeCount;
		return result;
	}

	/**
	 * Copies each entry verbatim and returns the index of a Utf8 entry equal to SDE_NAME, or -1;
	 * if several match, the last one wins.
	 */
	private static int copyConstantPool(DataInputStream in,
			DataOutputStream out, int constantPoolCount) throws IOException {
		int sdeIndex = -1;
		for (int i = 1; i < constantPoolCount; ++i) {
			int tag = in.readUnsignedByte();
			out.writeByte(tag);
			switch (tag) {
			case CONSTANT_Utf8:
				int length = in.readUnsignedShort();
				out.writeShort(length);
				byte[] utf8 = new byte[length];
				in.readFully(utf8);
				out.write(utf8);

				String s = new String(utf8, "UTF-8");
				if (s.equals(SDE_NAME))
					sdeIndex = i;
				break;

			case CONSTANT_MethodHandle:
				// One byte of reference kind plus a two-byte index.
				copy(in, out, 3);
				break;

			case CONSTANT_Class:
			case CONSTANT_String:
			case CONSTANT_MethodType:
			case CONSTANT_Module:
			case CONSTANT_Package:
				out.writeShort(in.readUnsignedShort());
				break;

			case CONSTANT_Methodref:
			case CONSTANT_Fieldref:
			case CONSTANT_InterfaceMethodref:
			case CONSTANT_Integer:
			case CONSTANT_Float:
			case CONSTANT_NameAndType:
			case CONSTANT_Dynamic:
			case CONSTANT_InvokeDynamic:
				// Four-byte payloads: two two-byte indexes, or an int or float value.
				out.writeInt(in.readInt());
				break;

			case CONSTANT_Double:
			case CONSTANT_Long:
				out.writeLong(in.readLong());
				// Long and double entries occupy two pool slots, so the index skips one.
				++i;
				break;

			default:
				// With an unknown tag the entry size is unknown, so copying cannot continue.
				throw new IOException("unexpected tag: " + tag);
			}
		}
		return sdeIndex;
	}

	private static void copyInterfaces(DataInputStream in, DataOutputStream out)
			throws IOException {
		int interfaceCount = in.readUnsignedShort();
		out.writeShort(interfaceCount);
		// Each interface is a two-byte constant pool index.
		copy(in, out, interfaceCount * 2);
	}

	private static void copyMembers(DataInputStream in, DataOutputStream out)
			throws IOException {
		int memberCount = in.readUnsignedShort();
		out.writeShort(memberCount);
		for (int i = 0; i < memberCount; i++) {
			// Access flags, name index and descriptor index.
			copy(in, out, 6);
			int attributeCount = in.readUnsignedShort();
			out.writeShort(attributeCount);
			// Skip index 0 keeps every member attribute, since constant pool index 0 is never a
			// valid name.
			copyAttributes(in, out, attributeCount, 0);
		}
	}

	/**
	 * Copies attributes except those named by skipAttributeIndex, whose bodies are consumed and
	 * dropped, and reports whether any was dropped.
	 */
	private static boolean copyAttributes(DataInputStream in,
			DataOutputStream out, int attributeCount, int skipAttributeIndex)
			throws IOException {
		boolean skip = false;
		for (int i = 0; i < attributeCount; i++) {
			int attributeNameIndex = in.readUnsignedShort();
			if (attributeNameIndex == skipAttributeIndex) {
				skip = true;
				skip(in, in.readInt());
			} else {
				out.writeShort(attributeNameIndex);
				int length = in.readInt();
				out.writeInt(length);
				copy(in, out, length);
			}
		}
		return skip;
	}

	/**
	 * Copies one byte at a time; a length of zero or less copies nothing.
	 */
	private static void copy(DataInputStream in, DataOutputStream out,
			int length) throws IOException {
		while (--length >= 0)
			out.writeByte(in.readUnsignedByte());
	}

	/**
	 * Appends a CONSTANT_Utf8 entry; for an ASCII name such as SDE_NAME, standard UTF-8 bytes
	 * match the class file encoding.
	 */
	private static void writeUtf8(DataOutputStream out, String value)
			throws IOException {
		byte[] bytes = value.getBytes("UTF-8");
		out.writeByte(CONSTANT_Utf8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	// -- Reading SMAP --

	public static Smap readSmap(File classFile) throws IOException {
		// The file stream is closed in finally even when parsing throws.
		FileInputStream is = new FileInputStream(classFile);
		try {
			return readSmap(is);
		} finally {
			is.close();
		}
	}

	public static byte[] readSourceDebugExtension(File classFile)
			throws IOException {
		FileInputStream is = new FileInputStream(classFile);
		try {
			return readSourceDebugExtension(is);
		} finally {
			is.close();
		}
	}

	public static Smap readSmap(InputStream is) throws IOException {
		// Null when the class has no SourceDebugExtension.
		byte[] smap = readSourceDebugExtension(is);
		if (smap == null)
			return null;

		return parseSmap(smap);
	}

	/**
	 * Walks the class in the same order as addSmap but only reads. Closing the wrapper also closes
	 * the caller's stream.
	 */
	public static byte[] readSourceDebugExtension(InputStream is)
			throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(is));

		try {
			skip(in, 8);
			int sdeIndex = readConstantPool(in);
			// Without a constant named SourceDebugExtension, no attribute can carry one.
			if (sdeIndex < 0)
				return null;

			skip(in, 6);

			skipInterfaces(in);
			skipMembers(in);
			skipMembers(in);

			return readSDEAttribute(in, sdeIndex);
		} finally {
			in.close();
		}
	}

	/**
	 * Entry sizes here must stay in step with copyConstantPool; the same last-match rule picks the
	 * index.
	 */
	private static int readConstantPool(DataInputStream in) throws IOException {
		int sdeIndex = -1;
		int constantPoolCount = in.readUnsignedShort();
		for (int i = 1; i < constantPoolCount; ++i) {
			int tag = in.readUnsignedByte();
			switch (tag) {
			case CONSTANT_Utf8:
				byte[] utf8 = new byte[in.readUnsignedShort()];
				in.readFully(utf8);
				String s = new String(utf8, "UTF-8");
				if (s.equals(SDE_NAME))
					sdeIndex = i;
				break;

			case CONSTANT_MethodHandle:
				in.readUnsignedByte();
				in.readUnsignedShort();
				break;

			case CONSTANT_Class:
			case CONSTANT_String:
			case CONSTANT_MethodType:
			case CONSTANT_Module:
			case CONSTANT_Package:
				in.readUnsignedShort();
				break;

			case CONSTANT_Methodref:
			case CONSTANT_Fieldref:
			case CONSTANT_InterfaceMethodref:
			case CONSTANT_Integer:
			case CONSTANT_Float:
			case CONSTANT_NameAndType:
			case CONSTANT_Dynamic:
			case CONSTANT_InvokeDynamic:
				in.readInt();
				break;

			case CONSTANT_Double:
			case CONSTANT_Long:
				in.readLong();
				++i;
				break;

			default:
				throw new IOException("unexpected tag: " + tag);
			}
		}

		return sdeIndex;
	}

	private static void skipInterfaces(DataInputStream in) throws IOException {
		skip(in, in.readUnsignedShort() * 2);
	}

	private static void skipMembers(DataInputStream in) throws IOException {
		int memberCount = in.readUnsignedShort();
		for (int i = 0; i < memberCount; i++) {
			skip(in, 6);
			skipAttributes(in);
		}
	}

	private static void skipAttributes(DataInputStream in) throws IOException {
		int attributeCount = in.readUnsignedShort();
		for (int i = 0; i < attributeCount; i++) {
			in.readUnsignedShort();
			skip(in, in.readInt());
		}
	}

	/**
	 * Reads the class-level attributes; if several carry the name, the last wins, and null means
	 * none did.
	 */
	private static byte[] readSDEAttribute(DataInputStream in, int sdeIndex)
			throws IOException {
		byte[] result = null;
		int attributeCount = in.readUnsignedShort();
		for (int i = 0; i < attributeCount; i++) {
			int nameIndex = in.readUnsignedShort();
			int length = in.readInt();
			if (nameIndex == sdeIndex) {
				result = new byte[length];
				in.readFully(result);
			} else {
				skip(in, length);
			}
		}
		return result;
	}

	/**
	 * Reads byte by byte; read() returns -1 at end of stream instead of throwing.
	 */
	private static void skip(InputStream in, int length) throws IOException {
		while (--length >= 0)
			in.read();
	}

	/**
	 * Returns null on any format mismatch or exception, including early end of input and bad
	 * numbers. Only the first stratum is read, and its *S line is not checked.
	 */
	public static Smap parseSmap(byte[] bytes) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(bytes), "UTF-8"));
			if (!readLine(reader).equals("SMAP"))
				return null;

			Smap smap = new Smap();
			smap.setOutputFileName(readLine(reader));
			smap.setDefaultStratum(readLine(reader));

			reader.readLine(); // *S [stratum id]

			Map fileMap = readFileMap(reader);
			if (fileMap == null)
				return null;

			if (readLineMap(smap, reader, fileMap))
				return smap;
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Accepts "+ id name" followed by a path line, storing the path, or a one-line "id name".
	 * Stops at the first line starting with '*', which must be *L.
	 */
	private static Map<Integer, String> readFileMap(BufferedReader reader)
			throws IOException {
		if (!readLine(reader).equals("*F"))
			return null;

		Map fileMap = Utils.newMap();
		String line;
		while ((line = reader.readLine()) != null && !line.startsWith("*")) {
			int fileId;
			String fileName;
			if (line.startsWith("+")) {
				fileId = Integer.parseInt(line.split(" ")[1]);
				fileName = readLine(reader);
			} else {
				String[] split = line.split(" ");
				fileId = Integer.parseInt(split[0]);
				fileName = split[1];
			}
			fileMap.put(fileId, fileName);
		}
		if (!line.equals("*L"))
			return null;
		return fileMap;
	}

	/**
	 * The file id carries over from the previous line when no # is given, starting at 0; repeat
	 * count and increment reset to 1 on every line. Stops at the first '*' line or end of input,
	 * and returns false on a missing colon or an unknown file id.
	 */
	private static boolean readLineMap(Smap smap, BufferedReader reader,
			Map<Integer, String> fileMap) throws IOException {
		int fileId = 0;
		int repeatCount;
		int outputLineIncrement;

		String line;
		while ((line = reader.readLine()) != null && !line.startsWith("*")) {
			repeatCount = 1;
			outputLineIncrement = 1;

			int colon = line.indexOf(':');
			if (colon == -1)
				return false;

			String part = line.substring(0, colon);
			String rest = line.substring(colon + 1);

			int sharp = part.indexOf('#');
			int comma = part.indexOf(',');

			int inputStartLine;
			if (sharp != -1) {
				if (comma != -1) {
					inputStartLine = Integer.parseInt(part.substring(0, sharp));
					fileId = Integer.parseInt(part.substring(sharp + 1, comma));
					repeatCount = Integer.parseInt(part.substring(comma + 1));
				} else {
					inputStartLine = Integer.parseInt(part.substring(0, sharp));
					fileId = Integer.parseInt(part.substring(sharp + 1));
				}
			} else if (comma != -1) {
				inputStartLine = Integer.parseInt(part.substring(0, comma));
				repeatCount = Integer.parseInt(part.substring(comma + 1));
			} else {
				inputStartLine = Integer.parseInt(part);
			}

			comma = rest.indexOf(',');
			int outputStartLine;
			if (comma != -1) {
				outputStartLine = Integer.parseInt(rest.substring(0, comma));
				outputLineIncrement = Integer
						.parseInt(rest.substring(comma + 1));
			} else {
				outputStartLine = Integer.parseInt(rest);
			}

			String fileName = fileMap.get(fileId);
			if (fileName == null)
				return false;

			// SMAP text does not record inner classes, so parsed ranges have none.
			smap.addLineInfo(fileName, null, inputStartLine, repeatCount,
					outputStartLine, outputLineIncrement);
		}

		return true;
	}

	/**
	 * Trims the line; end of input throws, which parseSmap turns into null.
	 */
	private static String readLine(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		if (line == null)
			throw new EOFException();
		return line.trim();
	}
}
