/*
 * Reads module.xml at class load into an insertion-ordered map from module name to {name, upload,
 * path}. LogicMapper and PluginMapper iterate this map to find each module's files. A root
 * attribute mode="debug" switches ResourceMapper to DEBUG cache mode. A missing module.xml aborts
 * class initialisation.
 */
package com.af.v4.system.restful.mapper;

import com.af.v4.expression.exception.ServiceException;
import com.af.v4.system.restful.utils.SafetyInputStreamHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * 加载module.xml中定义的业务模块
 */
public class ModuleMapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleMapper.class);
    private static final String MODULE_FILE_NAME = "module.xml";
    private static final String MODULE_ELEMENT_NAME = "module";
    private static final String MODE_PROPERTY_NAME = "mode";
    private static final String DEBUG_MODE = "debug";



    /**
     * Key   模块名称
     * Prop1 模块名称 name
     * Prop2 upload
     * Prop3 模块路径 path
     */
    private static Map<String, Map<String,String>> map = null;

    static {
        try {
            loadMap();
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Map<String,Map<String,String>> getMap(){
        return map;
    }

    private static void loadMap() {
        // LinkedHashMap keeps modules in file order, which decides the order in which the other
        // mappers load them.
        map = new LinkedHashMap<>();
        SafetyInputStreamHelper.getStream(MODULE_FILE_NAME, stream ->{
                    try {
                        parseModule(stream);
                    } catch (DocumentException | SAXException e) {
                        throw new RuntimeException(e);
                    }
                },
                errorPath -> { throw new ServiceException("模块定义文件"+MODULE_FILE_NAME+"未找到，相关路径："+errorPath); });
    }

    private static void parseModule(InputStream stream) throws DocumentException, SAXException {
        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document document = reader.read(stream);
        Element root = document.getRootElement();
        String mode = root.attributeValue(MODE_PROPERTY_NAME);
        // Only the exact value "debug" counts. Any other value, or no attribute, leaves
        // ResourceMapper.mode untouched.
        if (mode != null && mode.equals(DEBUG_MODE)) {
            LOGGER.warn("检测到已在"+MODULE_FILE_NAME+"中开启调试模式("+MODE_PROPERTY_NAME+"="+"'"+DEBUG_MODE+"')，业务资源懒加载优化已关闭");
            LOGGER.warn("生产环境下建议关闭该模式，以避免每次访问业务资源所带来的不必要的IO消耗");
            ResourceMapper.mode = ResourceMapper.CACHE_MODE.DEBUG;
        }
        else {
            LOGGER.info("业务资源懒加载优化已开启，Logic/SQL缓存成功，可以通过rs/logic/clear强制清理缓存");
        }
        Iterator<Element> it = root.elementIterator(MODULE_ELEMENT_NAME);
        while(it.hasNext()){
            Element elm = it.next();
            // name is required; upload and path may be null. A repeated name replaces the earlier
            // entry's value but keeps its original position in the order.
            String name = elm.attribute("name").getValue();
            String upload = elm.attributeValue("upload");
            String path = elm.attributeValue("path");
            Map<String, String> module = new HashMap<>(3);
            module.put("name", name);
            module.put("upload",upload);
            module.put("path",path);
            map.put(name,module);
            LOGGER.debug("模块：["+name+"]加载完成");
        }
    }


}
