/*
 * Builds, at class load, a map from each logic alias to its attributes (alias, path, log, mobile).
 * The entries come from the root logic.xml and from the logic.xml of every module ModuleMapper
 * lists. getLogic resolves an alias in two steps: it first looks for a per-component override in
 * the directory held by ThreadResource.ComponentDir, and otherwise returns the stored path. An
 * unknown alias yields null. Any failure in building the map, such as a duplicate alias or a named
 * module without logic.xml, fails class initialisation.
 */
package com.af.v4.system.restful.mapper;

import com.af.v4.expression.exception.ServiceException;
import com.af.v4.system.restful.utils.SafetyInputStreamHelper;
import com.af.v4.system.restful.utils.ThreadResource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class LogicMapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicMapper.class);

    /**
     *
     * 映射结构Map<String,Map<String,String>>
     * 外围Key      别名 alias
     * 内围Map      别名、地址、日志、移动端
     * 内围Map(Key) alias  别名
     * 内围Map(Key) path   地址
     * 内围Map(Key) log    记录日志
     * 内围Map(Key) mobile 移动端
     */
    private static Map<String, Map<String,String>> map = null;

    static {
        try
        {
            // An exception thrown here surfaces as ExceptionInInitializerError on first use of the
            // class, and the class stays unusable afterwards.
            loadMap();
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String getLogic(String alias)
    {
        if(map.containsKey(alias))
        {
            // The override is looked up only for aliases already registered; a component file for
            // an unregistered alias is never found.
            String result = getLogicByUser(alias);
            if(result != null) return result;
            return map.get(alias).get("path");
        }
        else
        {
            return null;
        }
    }
    public static Map<String, Map<String, String>> getMap() {
        return map;
    }

    /**
     * 优先获取子项目逻辑资源
     * @param alias 子项目逻辑资源别名
     * @return 逻辑路径，未找到则返回null
     */
    public static String getLogicByUser(String alias) {
        String dir = ThreadResource.ComponentDir.get();
        if (dir == null) return null;

        // Example: dir "sub" with alias "getUser" checks "/sub/logics/getUser.logic".
        String path = "/" + dir + "/logics/" + alias + ".logic";
        if (SafetyInputStreamHelper.hasResource(path)) {
            return path;
        } else {
            return null;
        }
    }

    /**
     * 加载Logic别名映射
     */
    private static void loadMap(){
        map =  new HashMap<>(20);
        //logic.xml引导文件
        putMap(null,null);
        //module.xml <module name="模块1">
        Map<String, Map<String, String>> modules = ModuleMapper.getMap();
        // Modules are processed in ModuleMapper's map order, which follows module.xml. Because
        // setLogicRes rejects duplicates, an alias defined in two files aborts loading.
        modules.forEach((key, value)->{
            String name = value.get("name");
            String path = value.get("path");
            try {
                putMap(name, path);
            }
            catch(Exception ex){
                throw new RuntimeException(ex);
            }
        });

    }


    /**
     * 增加Logic映射
     * @param name Logic映射文件，name可空
     */
    private static void putMap(String name, String parent){
        String xmlPath;
        // With no parent the name is the directory prefix; with a parent, parent and name are
        // joined with "/".
        if(parent == null)
        {
            if(name == null)
                xmlPath = "logic.xml";
            else
                xmlPath = name + "/logic.xml";
        }
        else
            xmlPath = parent + "/" + name + "/logic.xml";
        // Example: name "m1" with parent "base" reads "base/m1/logic.xml".
        SafetyInputStreamHelper
                .getStream(xmlPath,stream ->{
                            //logic.xml引导文件，初始化必要的Logic
                            SAXReader reader = new SAXReader();
                            Document docLogic;
                            try {
                                // 禁止解析外部实体
                                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                docLogic = reader.read(stream);
                            } catch (DocumentException | SAXException e) {
                                throw new RuntimeException(e);
                            }
                            Element rootLogic = docLogic.getRootElement();
                            Iterator<Element> item = rootLogic.elementIterator("logic");
                            while(item.hasNext()){
                                Element element = item.next();
                                setLogicRes(element, name, parent);
                            }
                        },
                e -> {
                    if(name != null)
                        throw new ServiceException("注意！！！模块[" + name
                                + "]找不到Logic映射文件：" + xmlPath);
                }
        );
    }

    private static void setLogicRes(Element element, String moduleName, String moduleParent) {
        // alias and path must be present on every logic element. log and mobile may be absent,
        // leaving null values in the entry.
        String aliasLogic = element.attribute("alias").getValue();
        String pathLogic = element.attribute("path").getValue();
        String log = element.attributeValue("log");
        String mobile = element.attributeValue("mobile");
        if(map.containsKey(aliasLogic))
        {
            throw new ServiceException("Logic别名"+aliasLogic+"已存在");
        }
        // For the root file moduleName is null, giving "logics/..." as the path.
        String path = (moduleParent == null ? (moduleName == null ? "" : moduleName + "/") + "logics/" :  moduleParent + "/" + moduleName + "/logics/") + pathLogic;
        Map<String,String> logic = new HashMap<>(4);
        logic.put("alias",aliasLogic);
        logic.put("path",path);
        logic.put("log", log);
        logic.put("mobile",mobile);
        map.put(aliasLogic,logic);
    }

}
