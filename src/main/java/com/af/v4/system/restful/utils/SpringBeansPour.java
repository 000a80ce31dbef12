/*
 * Callback that hands a plugin the Spring context so it can fetch beans.
 */
package com.af.v4.system.restful.utils;

import org.springframework.context.ApplicationContext;

/**
 * 插件实现该接口后，加载时注入Spring容器
 */
public interface SpringBeansPour {
    void initBeans(ApplicationContext applicationContext);
}
