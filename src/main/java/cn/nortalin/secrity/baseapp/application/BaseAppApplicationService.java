/*
 * Loads one registered application by its app_id from the base_app table and maps the id, key,
 * secret and status columns into a BaseApp; an id with no row becomes a BaseAppException whose
 * text comes from message code baseapp.exception.notExist, with the id as its argument.
 */
package cn.nortalin.secrity.baseapp.application;

import cn.nortalin.secrity.baseapp.domain.entity.BaseApp;
import cn.nortalin.secrity.baseapp.domain.exception.BaseAppException;

import com.gold.nortalin.utils.MessageUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 接入应用查询服务
 */
@Service
public class BaseAppApplicationService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public BaseApp getData(String appId) {
        // query is used instead of queryForObject, so no match gives an empty list rather than a
        // Spring exception; if several rows share the app_id, the first returned is used.
        List<BaseApp> apps = jdbcTemplate.query("select app_id, app_key, app_secret, status from base_app where app_id = ?",
                (rs, rowNum) -> new BaseApp(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4)), appId);
        if (apps.isEmpty()) {
            throw new BaseAppException(MessageUtils.getMessage("baseapp.exception.notExist", appId));
        }
        return apps.get(0);
    }
}
