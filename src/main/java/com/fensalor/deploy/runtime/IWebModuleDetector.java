package com.fensalor.deploy.runtime;

import java.util.Set;

/**
 * 探测 Web Module 中特定类型的类。
 */
public interface IWebModuleDetector {
    /**
     * 返回需要探测的注解类型
     */
    String[] interestedAnnotations();

    /**
     * 返回需要探测的父类类型
     */
    String[] interestedSuperClasses();

    /**
     * 返回需要探测的接口类型
     */
    String[] interestedInterfaces();

    /**
     * 返回探测到的类
     */
    Set<Class<?>> getSatisfactoryClasses();

    /**
     * 设置探测到的类型
     */
    void setSatisfactoryClasses(Set<Class<?>> satisfactoryClasses);
}
