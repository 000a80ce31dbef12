/*
 * Plugin that fetches SqlMapper from the context in initBeans. dialect() needs initBeans to have
 * run first, or sqlMapper is still null.
 */
package com.af.v4.system.restful.plugins;

import com.af.v4.system.restful.mapper.SqlMapper;
import com.af.v4.system.restful.utils.SpringBeansPour;

import org.springframework.context.ApplicationContext;

public class PourPlugin implements SpringBeansPour {
    private SqlMapper sqlMapper;

    @Override
    public void initBeans(ApplicationContext applicationContext) {
        sqlMapper = applicationContext.getBean(SqlMapper.class);
    }

    public String dialect() {
        return sqlMapper.findDialect();
    }
}
