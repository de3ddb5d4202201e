/*
 * Finds, by plain byte search, each class file in a web module whose bytes contain the JVM type
 * descriptor of any of the given classes, and returns the names of those classes. scan walks
 * WEB-INF/classes under moduleFile and then each jar from the module's class loader. Each class
 * file stream is read once through a small push-back buffer, so the classes are neither loaded nor
 * parsed.
 */
package com.fensalor.deploy.runtime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class WebModuleFullSearcher {

	// keyWord:类全名+;的形式
	// 比如：Ljavax/ejb/Stateless;
	private Set<byte[]> keyWords = new HashSet<byte[]>();
	
	/**
	 * Groups the keyword bytes by their first byte so that each byte read from a stream selects
	 * the candidates that can start there; every keyword starts with L, so only that entry is
	 * filled.
	 */
	private Map<Byte, List<byte[]>> keyWordStartMap = new HashMap<Byte, List<byte[]>>();
	
	private WebModule webApp;
	private File moduleFile;
	
	public WebModuleFullSearcher(WebModule webApp, File moduleFile, Class<?>[] keyWordClasses) {
		this.webApp = webApp;
		this.moduleFile = moduleFile;
		init(keyWordClasses);
	}
	
	private void init(Class<?>[] keyWordClasses) {
		for (Class<?> keyClass : keyWordClasses) {
			String classname = keyClass.getName().replace(".", "/");
			String keyWord = "L" + classname + ";";
			try {
				keyWords.add(keyWord.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
		}
		
		for (byte[] keyWord : keyWords) {
			if (!keyWordStartMap.containsKey((Byte)keyWord[0])) {
				List<byte[]> values = new ArrayList<byte[]>();
				keyWordStartMap.put((Byte)keyWord[0], values);
			}
			keyWordStartMap.get((Byte)keyWord[0]).add(keyWord);
		}
	}
	
	private void analyze(File rootDir, String fileName, List<String> foundClasses) throws IOException {
		// rootDir here is the class file itself, and fileName is its path relative to
		// WEB-INF/classes; for /com/foo/A.class the steps below give com/foo/A.class, then
		// com.foo.A.class, then com.foo.A.
		InputStream file = new FileInputStream(rootDir);
		// 去掉文件名中开头的分隔符
		if (fileName.startsWith(File.separator))
			fileName = fileName.substring(1);
		// 将文件名中的\替换为系统分隔符，再将分隔符替换为.
		fileName = fileName.replace("\\", File.separator);
		fileName = fileName.replace(File.separatorChar, '.');
		// 去掉.class
		fileName = fileName.substring(0, fileName.length() - 6);
		analyze(file, fileName, false, rootDir.getName(), foundClasses);
	}
	
	private void analyze(File root, JarFile jarFile, JarEntry jarEntry, List<String> foundClasses) throws IOException {
		InputStream injs = jarFile.getInputStream(jarEntry);
		String fileName = jarEntry.getName();
		// Jar entry names use /, so com/foo/A.class loses its six-character .class suffix and
		// becomes com.foo.A.
		fileName = fileName.substring(0, fileName.length() - 6);
		fileName = fileName.replace('/', '.');
		analyze(injs, fileName, true, root.getName(), foundClasses);
	}
	
	private void analyze(InputStream injs, String classname, boolean supportsMark, String sourceName, List<String> foundClasses) throws IOException {
        if (analyze(injs)) {
        	foundClasses.add(classname);
        }
	}
	
	private List<byte[]> scanKeyWordsStart(int c) {
		List<byte[]> words = new ArrayList<byte[]>();
		if (this.keyWordStartMap.containsKey((byte)c)) {
			// Returns a copy because matchKeyWordsPart removes entries from the list it is given,
			// which would otherwise empty the shared map.
			words = new ArrayList<byte[]>(this.keyWordStartMap.get((byte)c));
		}
		return words;
	}
	
	// len:已检查到的数组中的下标
	// c:数组或文件流中的某个字节
	private boolean matchKeyWordsPart(int c, int len, List<byte[]> keyWordsPart) {
		List<byte[]> keyWordsPartCopy = new ArrayList<byte[]>(keyWordsPart);
		for (byte[] words : keyWordsPartCopy) {
			if (len + 1 > words.length) {
				keyWordsPart.remove(words);
				continue;
			}
			byte word = words[len];
			// The stream yields 0 to 255 while Java bytes are signed, so the keyword byte is
			// masked before comparing; a -1 from end of stream matches nothing.
			if ((word & 0xff) != c) {
				keyWordsPart.remove(words);
			}
		}
		return keyWordsPart.size() > 0;
	}
	
	// c:已检查到的数组中的下标
	private boolean matchKeyWord(int c, List<byte[]> keyWordsPart) {
		// True only when exactly one candidate remains and index c is its last byte, for example c
		// = 3 for a four-byte keyword.
		if (keyWordsPart.size() == 1 && c + 1 == keyWordsPart.get(0).length) {
			return true;
		}
		return false;
	}
	
	private boolean analyze(InputStream injs) throws IOException {
        try {
            if (injs != null) {
	            injs = new BufferedInputStream(injs);
	
	            // bytes read ahead and pushed back to the input
	            LinkedList<Integer> buff = new LinkedList<Integer>();
	
	            while (true) {
	                int b = readNext(injs, buff);
	
	                if (b == -1)
	                    break;
	
	                // A hit on the first byte starts a match attempt; k is the keyword index of
	                // the next byte read, and keyBuff records every byte consumed so those bytes
	                // can be given back.
	                List<byte[]> witness = scanKeyWordsStart(b);
	                if (witness != null && witness.size() > 0) {
						Stack<Integer> keyBuff = new Stack<Integer>();
						int k = 1;
	                	b = readIntoBuffer(injs, keyBuff, buff);
						// With the single keyword Lab; and the input Lab;, the loop reads a, b and
						// ; at k = 1, 2, 3 and stops at 3, the keyword's last index;
						// exactMatchedWords then keeps the word of length k + 1 = 4.
						while (matchKeyWordsPart(b, k, witness) && !matchKeyWord(k, witness)) {
							b = readIntoBuffer(injs, keyBuff, buff);
							if (b == -1) {
								break;
							}
							++k;
	                    }
	                    // 只保留完全匹配的keyword
	                    witness = exactMatchedWords(k, witness);
	                    if (witness.size() == 1)
	                    	return true;
	                    
	                    // 未匹配上，将已读取的字节按原顺序放回
	                    int len = keyBuff.size();
						while (len > 0) {
							buff.addFirst(keyBuff.pop());
							len = keyBuff.size();
						}
						
	                    witness.clear();
	                }
	                
	            }
            }
            return false;
        } finally {
        	if (injs != null)
        		injs.close();
        }			
	}
	
	private List<byte[]> exactMatchedWords(int len, List<byte[]> results) {
		List<byte[]> resultsCopy = new ArrayList<byte[]>(results);
		for (byte[] result : resultsCopy) {
			if (result.length != len + 1) {
				results.remove(result);
			}
		}
		return results;
	}
	
    private int readNext(InputStream inputStream, LinkedList<Integer> buff) throws IOException {
    	int b;
    	if (buff.size() == 0)
    		b = inputStream.read();
    	else {
    		b = buff.poll();
    	}
        return b;
    }
    
    private int readIntoBuffer(InputStream inputStream, Stack<Integer> keyBuff, LinkedList<Integer> buff) throws IOException {
    	int b = readNext(inputStream, buff);
  		keyBuff.push(b);
  		return b;
    }
    
	public List<String> scan() throws IOException {
		List<String> foundClasses = new ArrayList<String>();
		File classesPath = new File(moduleFile, "WEB-INF" + File.separator + "classes");
		if (classesPath.isDirectory()) {
			scanDir(classesPath, "", foundClasses);
		} 
		// Each JarFile is closed even when scanning it throws; a class present both in the
		// directory and in a jar is reported once for each place.
		for (File libJar : webApp.getClassLoader().getJarFiles()) {
			JarFile jarFile = new JarFile(libJar);
			try {
				scanJar(libJar, jarFile, foundClasses);
			} finally {
				jarFile.close();
			}
		}
		return foundClasses;
	}

	private void scanDir(File rootDir, String path, List<String> foundClasses) throws IOException {
		File[] children = rootDir.listFiles();
		// listFiles returns null when the path is not a readable directory, and then the path is
		// skipped.
		if (children != null) {
			for (File child : children) {
				String dfsPath = path + File.separator + child.getName();
				if (child.isDirectory()) {
					scanDir(child, dfsPath, foundClasses);
				} else if (child.getName().endsWith(".class")) {
					analyze(child, dfsPath, foundClasses);
				}
			}
		}
	}
	
	private void scanJar(File root, JarFile jarFile, List<String> foundClasses) throws IOException {
		Enumeration<JarEntry> jarEntries = jarFile.entries();
		JarEntry jarEntry;
		while (jarEntries.hasMoreElements()) {
			jarEntry = jarEntries.nextElement();
			if (jarEntry.getName().endsWith(".class")) {
				analyze(root, jarFile, jarEntry, foundClasses);
			}
		}
	}
}
