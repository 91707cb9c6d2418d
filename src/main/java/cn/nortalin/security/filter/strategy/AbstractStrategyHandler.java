/*
 * Gives handler subclasses the login.loginSecurity settings through an injected LoginProperties,
 * which is set only when Spring creates the subclass as a bean.
 */
package cn.nortalin.security.filter.strategy;

import cn.nortalin.security.LoginProperties;
import cn.nortalin.security.LoginProperties.LoginSecurity;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 认证失败策略基类
 */
public abstract class AbstractStrategyHandler {

    @Autowired
    private LoginProperties loginProperties;

    protected LoginSecurity getSecurityConfig() {
        return loginProperties.getLoginSecurity();
    }
}
