package com.fensalor.util;

import java.security.ProtectionDomain;

/**
 * 用以修改字节码文件的接口
 */
public interface ClassTransformer {
	/**
	 * 修改或增强class.
	 * 
	 * @param loader 所发起增强请求的classloader
	 * @param clazz 需要修改的class名
	 * @param clBeingRedefined 是否需要重新定义的类
	 * @param pd 保护domain
	 * @param bytes 需要修改的class的字节码
	 * @return 增强后的class字节码,如果不修改该class,则为bytes
	 */
	byte[] transform(ClassLoader loader, String clazz, Class<?> clBeingRedefined,
					 ProtectionDomain pd, byte[] bytes);

}
