/*
 * Requires Bearer token authentication for every path except the login, captcha, login-mode and
 * /user paths.
 */
package cn.nortalin.security.oauth2.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;

/**
 * 资源服务配置：Bearer令牌认证
 */
@Configuration
@EnableResourceServer
public class ResourceServerConfig extends ResourceServerConfigurerAdapter {

    @Override
    public void configure(HttpSecurity http) throws Exception {
        // /user is open but still reads any token sent: the tests expect the anonymous marker
        // without one, the user with a valid one and 401 with a revoked one.
        http.authorizeRequests()
                .antMatchers("/sso/**", "/captcha/**", "/enableLoginMode", "/user").permitAll()
                .anyRequest().authenticated();
    }
}
