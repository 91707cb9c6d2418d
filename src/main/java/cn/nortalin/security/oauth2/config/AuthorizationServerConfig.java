/*
 * Sets up the OAuth2 authorization server. Clients are built on each lookup from base_app, users
 * and passwords come from JDBC through JdbcUserDetailsManager, and issued tokens are kept in
 * memory. The password grant authenticates through a DaoAuthenticationProvider over that same user
 * manager, and the endpoints also receive it for reloading users on the refresh_token grant.
 */
package cn.nortalin.security.oauth2.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;
import org.springframework.security.provisioning.JdbcUserDetailsManager;

/**
 * 授权服务配置：应用来自base_app，用户来自users/authorities
 */
@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Bean
    public TokenStore tokenStore() {
        // Tokens exist only in this process's memory, so a restart drops every issued access and
        // refresh token.
        return new InMemoryTokenStore();
    }

    @Bean
    public JdbcUserDetailsManager userDetailsService() {
        // Runs JdbcUserDetailsManager's default users and authorities queries on the application's
        // data source; calls to this method inside this @Configuration class return the same
        // singleton bean.
        return new JdbcUserDetailsManager(jdbcTemplate.getDataSource());
    }

    @Override
    public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
        clients.withClientDetails(clientId -> {
            // Every client gets scope all and only the password and refresh_token grants, given as
            // comma-separated strings; resource ids and authorities stay empty.
            BaseClientDetails client = new BaseClientDetails(clientId, null, "all", "password,refresh_token", null);
            // The client id is matched against app_key, not app_id, with a query on every lookup;
            // queryForObject throws when no row or more than one row matches.
            client.setClientSecret(jdbcTemplate.queryForObject("select app_secret from base_app where app_key = ?", String.class, clientId));
            return client;
        });
    }

    @Override
    public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
        // This manager publishes no events: the login controller publishes them, once per login.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService());
        endpoints.tokenStore(tokenStore()).authenticationManager(new ProviderManager(provider))
                .userDetailsService(userDetailsService());
    }
}
