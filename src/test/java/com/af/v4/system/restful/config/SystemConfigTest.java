/*
 * Checks that the static getters of SystemConfig return the values held in the test
 * systemConfig.json.
 */
package com.af.v4.system.restful.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SystemConfigTest {

    @Test
    void gettersReturnWhatSystemConfigJsonHolds() {
        assertEquals("demo", SystemConfig.System.getWebAppName());
        assertEquals("files", SystemConfig.Resources.getFileRootPath());
        // The extra path for "upload" is "files/upload", under the file root "files".
        assertEquals("files/upload", SystemConfig.Resources.getExtraPath("upload"));
        assertEquals("org.hibernate.dialect.MySQL57Dialect", SystemConfig.Hibernate.getDialect());
        // Mapping locations come back as a JSON array, the list that HibernateConfig joins with
        // commas.
        assertEquals("[\"item.hbm.xml\"]", SystemConfig.Hibernate.getCfgLocations().toString());
        assertFalse(SystemConfig.Hibernate.hasSubClassArray());
        assertFalse(SystemConfig.DataSecurity.getEnableDataEncryption());
        assertFalse(SystemConfig.DataSecurity.hasAesKey());
    }
}
