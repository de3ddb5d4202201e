package com.fensalor.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * 带缩进功能的Writer，可设置缩进单位和TAB大小
 */
public class IndentationWriter extends BufferedWriter {

	/** 每次缩进的单位 */
	private int indentStep = 4;

	/** TAB值的大小 */
	private int tabSize = 8;

	/** 缩进值 */
	private int indent = 0;

	/** 标记为是否为每行的开头 */
	private boolean beginingOfLine = true;

	/** 行数 */
	private int lineNumber = 1;

	/**
	 * 使用默认缩进单位和TAB大小的构造函数
	 * @param out Writer
	 */
	public IndentationWriter(Writer out) {
		super(out);
	}

	/**
	 * 创建具有给定缩进字符数的缩进写入器
	 * @param out Writer
	 * @param indentStep 每次缩进的值
	 */
	public IndentationWriter(final Writer out, final int indentStep) {
		this(out);
		if (indentStep < 0) {
			throw new IllegalArgumentException("negative indent step");
		}
		this.indentStep = indentStep;
	}

	/**
	 * 创建具有给定缩进字符数的缩进写入器和TAB的大小
	 * @param out Writer
	 * @param indentStep 每次缩进的值
	 * @param tabSize 一个TAB所代表的缩进字符数
	 */
	public IndentationWriter(final Writer out, final int indentStep,
		final int tabSize) {
		this(out);
		if (indentStep < 0) {
			throw new IllegalArgumentException("negation indent step");
		}
		this.indentStep = indentStep;
		this.tabSize = tabSize;
	}

	/**
	 * write a int character
	 *
	 * @param c the character
	 */
	@Override
	public void write(final int c) throws IOException {
		// lineNumber counts '\n' characters written, starting from 1.
		if (c == '\n') {
			lineNumber += 1;
		}
		checkWrite();
		super.write(c);
	}

	/**
	 * write a character array
	 *
	 * @param cbuf the character array
	 * @param off the start off
	 * @param len the length
	 */
	@Override
	public void write(final char cbuf[], final int off, final int len)
		throws IOException {
		// An empty write does not use up the pending indentation.
		if (len > 0) {
			checkWrite();
		}
		for (int i = 0; i < len; i += 1) {
			if (cbuf[i + off] == '\n') {
				lineNumber += 1;
			}
		}
		super.write(cbuf, off, len);
	}

	/**
	 * write a string
	 *
	 * @param str the string
	 * @param off start from the off
	 * @param len the length to write
	 */
	@Override
	public void write(final String str, final int off, final int len)
		throws IOException {
		if (len > 0) {
			checkWrite();
		}
		for (int i = 0; i < len; i += 1) {
			if (str.charAt(off + i) == '\n') {
				lineNumber += 1;
			}
		}
		super.write(str, off, len);
	}

	/**
	 * 写入一个换行符
	 */
	@Override
	public void newLine() throws IOException {
		beginingOfLine = false;
		super.newLine();
		// Only newLine starts a new indented line. A '\n' written directly does not trigger
		// indentation.
		beginingOfLine = true;
	}

	/**
	 * 获取行数
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * 如果在每行开头且缩进的字符数大于0，则在输出下一个字符之前输出缩进字符
	 * @throws IOException 写入异常
	 */
	protected void checkWrite() throws IOException {
		// Indentation is written lazily, before the first character after newLine. An indent
		// change made right after newLine therefore still applies to the next line. For example,
		// indent 12 with tabSize 8 writes one tab and four spaces.
		if (beginingOfLine) {
			beginingOfLine = false;
			int i = indent;
			while (tabSize > 0 && i >= tabSize) {
				super.write('\t');
				i -= tabSize;
			}
			while (i > 0) {
				super.write(' ');
				i--;
			}
		}
	}

	/**
	 * 缩进增加一个缩进单位
	 */
	protected void indentPlus() {
		indent += indentStep;
	}

	/**
	 * 缩进减少一个缩进单位，最小为0
	 */
	protected void indentMinus() {
		// Indentation never drops below zero, even after extra dedents.
		indent -= indentStep;
		if (indent < 0) {
			indent = 0;
		}
	}

	/**
	 * 相当于indentPlus
	 */
	public void I() {
		indentPlus();
	}

	/**
	 * 相当于indentMinus
	 */
	public void O() {
		indentMinus();
	}

	/**
	 * 相当于write
	 * @param s 字符串
	 * @throws IOException 写入异常
	 */
	public void p(String s) throws IOException {
		write(s);
	}

	/**
	 * 相当于newLine
	 * @throws IOException 写入异常
	 */
	public void pln() throws IOException {
		newLine();
	}

	/**
	 * 相当于p(s); pln();
	 * @param s 字符串
	 * @throws IOException 写入异常
	 */
	public void pln(String s) throws IOException {
		p(s);
		pln();
	}

	/**
	 * 相当于p(s); pln(); I();
	 * @param s 字符串
	 * @throws IOException 写入异常
	 */
	public void plnI(String s) throws IOException {
		// The indent is raised after the newline, so only the lines that follow are indented
		// further.
		p(s);
		pln();
		I();
	}

	/**
	 * 相当于O(); p(s);
	 * @param s 字符串
	 * @throws IOException 写入异常
	 */
	public void Op(String s) throws IOException {
		// The indent is lowered before writing, so a closing line sits at the outer level.
		O();
		p(s);
	}

	/**
	 * 相当于O(); pln(s);
	 * @param s 字符串
	 * @throws IOException 写入异常
	 */
	public void Opln(String s) throws IOException {
		O();
		pln(s);
	}

	/**
	 * 相当于O(); pln(s); I();
	 * @param s 字符串
	 * @throws IOException 写入异常
	 */
	public void OplnI(String s) throws IOException {
		O();
		pln(s);
		I();
	}
}
