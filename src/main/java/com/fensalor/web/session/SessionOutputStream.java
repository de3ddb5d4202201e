/*
 * Serializes session objects. After each class descriptor it writes the id of the application
 * loader that defined the class, so the reading side can choose the same loader, and it wraps
 * CORBA objects in a serializable form.
 */
package com.fensalor.web.session;

import com.fensalor.util.DynamicClassLoader;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * 会话对象输出流，主要用于序列化会话对象。
 */
final class SessionOutputStream extends ObjectOutputStream {
	/**
	 * 初始化会话对象输出流。
	 * @param os 输出流。
	 * @throws IOException IO异常
	 */
	public SessionOutputStream(OutputStream os) throws IOException {
		super(os);
                // Without this call the stream never invokes replaceObject, so CORBA objects would
                // be written unwrapped.
                this.enableReplaceObject(true);
	}
	/**
	 * 在流中写入类所属的DynamicClassLoader的标识，如果类不是由DynamicClassLoader加载的，则写入null。
	 * @param clazz 类
	 * @throws IOException IO异常
	 */
	protected void annotateClass(Class clazz) throws IOException {
                String appid = null;
                ClassLoader loader = clazz.getClassLoader();
                if (loader instanceof DynamicClassLoader) {
                    DynamicClassLoader dloader = (DynamicClassLoader) loader;
                    appid = dloader.getId();
                }
                // Written even when null, so every descriptor carries exactly one annotation
                // object for the reader to consume.
                writeObject(appid);
	}

        protected Object replaceObject(Object o){
            if(o instanceof org.omg.CORBA.Object){
              return new SerializableCORBAObject((org.omg.CORBA.Object)o);
            }else{
              return o;
            }
        }
}
