/*
 * Spring bean plugin that counts t_item rows through SqlService and reads column n of the first
 * row.
 */
package com.af.v4.system.restful.plugins;

import com.af.v4.system.restful.service.SqlService;

import org.springframework.stereotype.Component;

@Component
public class BeanPlugin {
    private final SqlService sqlService;

    public BeanPlugin(SqlService sqlService) {
        this.sqlService = sqlService;
    }

    public int itemCount() {
        return sqlService.querySQL("select count(*) n from t_item").getJSONObject(0).getInt("n");
    }
}
