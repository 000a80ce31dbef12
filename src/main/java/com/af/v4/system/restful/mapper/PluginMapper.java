/*
 * A Spring component that, once handed the ApplicationContext, builds a map from alias to plugin
 * instance. The entries come from the root plugins.xml and from each module's plugins.xml. A class
 * annotated with Component, Service or RestController is taken from the context as a bean. Any
 * other class is built with its no-arg constructor and given the context if it is a
 * SpringBeansPour. getPlugins returns null until setApplicationContext has run.
 */
package com.af.v4.system.restful.mapper;

import com.af.v4.system.restful.utils.SafetyInputStreamHelper;
import com.af.v4.system.restful.utils.SpringBeansPour;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RestController;
import org.xml.sax.SAXException;

@Component
public class PluginMapper implements ApplicationContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginMapper.class);
    private static Map<String, Object> map = null;
    private static ApplicationContext applicationContext;

    public static Map<String, Object> getPlugins() {
        return map;
    }

    private static Map<String, Object> loadMap() throws IOException {
        // The root file loads first. Module maps are then merged with putAll, so a later module's
        // alias replaces an identical alias from the root or an earlier module.
        Map<String, Object> result = innerLoadMap("");

        Map<String, Map<String,String>> modules = ModuleMapper.getMap();
        for(String key : modules.keySet()){
            Map<String, Object> plugins;
            Map<String, String> module = modules.get(key);
            if (module.get("path") !=null) {
                // Path-qualified modules load from path + "/" + name + "/plugins.xml".
                plugins = innerLoadMap(module.get("path") + "/", key);
            } else {
                plugins = innerLoadMap(key);
            }
            result.putAll(plugins);
        }
        return result;
    }

    private static Map<String, Object> innerLoadMap(String module) {
        return innerLoadMap("",module);
    }


    private static Map<String, Object> innerLoadMap(String path, String module) {
        Map<String, Object> map = new HashMap<>(5);
        // An empty module string means the root; any other module gets a trailing slash, so "m1"
        // reads "m1/plugins.xml".
        if(!"".equals(module))
            module = module + "/";

        if(!SafetyInputStreamHelper.hasResource(path + module + "plugins.xml")){
            // The warning is for modules only; a missing root plugins.xml is silent.
            if(!"".equals(module))
                LOGGER.warn("模块["+module+"]无plugins.xml文件");
            return map;
        }

        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
        // module is reassigned above, so the lambda needs this effectively final copy.
        final String finalModule = module;
        SafetyInputStreamHelper.getStream(path + module + "plugins.xml", stream ->{
            Document document;
            try {
                document = reader.read(stream);
            } catch (DocumentException e) {
                throw new RuntimeException(e);
            }
            Element root = document.getRootElement();
            Iterator<Element> it = root.elementIterator("plugin");
            while(it.hasNext()) {
                Element elm = it.next();
                String alias = elm.attribute("alias").getValue();
                String className = elm.attribute("class").getValue();
                try {
                    Class<?> c = Class.forName(className);
                    Object obj;
                    if (PluginMapper.isSpring(c)) {
                        // applicationContext must already be set here, which setApplicationContext
                        // ensures by storing it before calling loadMap.
                        obj = applicationContext.getBean(c);
                    } else {
                        obj = c.getDeclaredConstructor().newInstance();
                        if (obj instanceof SpringBeansPour pour) {
                            pour.initBeans(applicationContext);
                        }
                    }
                    map.put(alias, obj);
                } catch (ClassNotFoundException | NoClassDefFoundError ex) {
                    LOGGER.warn("未找到类, 模块=" + finalModule + ", 类=" + ex.getMessage());
                }catch(RuntimeException ex){
                    throw ex;
                }catch(Throwable ex){
                    throw new RuntimeException(ex);
                }
            }
        },
        errorPath -> LOGGER.warn("模块["+finalModule+"]无plugins.xml文件")
        );
        return map;
    }

    public static boolean isSpring(Class<?> c) {
        // Only these three exact annotation types count. Annotations that merely carry @Component,
        // such as @Repository or @Configuration, do not, so such classes are built with their
        // constructor instead.
        for (Annotation annotation: c.getAnnotations()) {
            if (annotation.annotationType() == Component.class
                    || annotation.annotationType() == Service.class
                    || annotation.annotationType() == RestController.class) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) throws BeansException
    {
        // The context is stored before loadMap, because innerLoadMap reads it when resolving
        // Spring beans.
        applicationContext = ctx;
        try {
            map = loadMap();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
