/*
 * Feeds Hibernate settings from SystemConfig into Spring Boot's JPA setup through a customizer
 * bean. The bean sets the dialect and, when mapping files are listed, joins them into the HBM XML
 * files property.
 */
package com.af.v4.system.restful.config;

import java.util.stream.Collectors;

import org.hibernate.cfg.AvailableSettings;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 按systemConfig.json的hibernate配置设置方言与实体映射文件
 */
@Configuration
public class HibernateConfig {
    @Bean
    public HibernatePropertiesCustomizer systemConfigHibernate() {
        return properties -> {
            properties.put(AvailableSettings.DIALECT, SystemConfig.Hibernate.getDialect());
            var cfgLocations = SystemConfig.Hibernate.getCfgLocations();
            // With an empty list the property is left untouched. Otherwise
            // ["item.hbm.xml","a.hbm.xml"] becomes "item.hbm.xml,a.hbm.xml".
            if (!cfgLocations.isEmpty()) {
                properties.put(AvailableSettings.HBM_XML_FILES,
                        cfgLocations.toList().stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
        };
    }
}
