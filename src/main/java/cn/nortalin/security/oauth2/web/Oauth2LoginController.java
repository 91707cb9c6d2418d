/*
 * REST endpoints under /sso that issue, refresh and revoke OAuth2 tokens by calling the
 * authorization server's token endpoint in-process. Issue and refresh look up the application by
 * appId and use its app key and secret as client credentials, passing a grant parameter map to
 * postAccessToken. Login also rejects missing or status-1 applications and derives a tenant domain
 * from the request host. It then publishes Spring Security success or bad-credentials events.
 * Logout removes a refresh token and its access token from the TokenStore. Each response is a
 * JsonObject carrying a code plus data or a message.
 */
package cn.nortalin.security.oauth2.web;

import cn.nortalin.secrity.baseapp.application.BaseAppApplicationService;
import cn.nortalin.secrity.baseapp.domain.entity.BaseApp;
import cn.nortalin.secrity.baseapp.domain.exception.BaseAppException;

import com.gold.nortalin.utils.MessageUtils;
import com.gold.nortalin.web.json.JsonObject;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerEndpointsConfiguration;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * @Description: 获取用户访问令牌
 */
@RestController
@RequestMapping("/sso")
public class Oauth2LoginController implements ApplicationContextAware {
    /**
     * Supplies the TokenEndpoint bean through which tokens are issued and refreshed directly.
     */
    @Autowired
    AuthorizationServerEndpointsConfiguration endpoints;
    @Autowired
    BaseAppApplicationService baseAppApplicationService;

    /**
     * Captured through ApplicationContextAware and used only to publish the authentication events
     * in getLoginToken.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Used only by logout, to look up and delete the tokens behind a refresh token.
     */
    @Autowired
    private TokenStore tokenStore;

    /**
     * 移除令牌
     *
     * @param refreshToken
     * @return
     */
    @ApiOperation(value = "退出并移除令牌", tags = "登录登出", notes = "退出并移除令牌,令牌将失效")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "refreshToken", required = true, value = "刷新令牌", paramType = "form")})
    @PostMapping("/logout")
    @ResponseBody
    public JsonObject removeToken(@RequestParam String refreshToken) {
        // Success is preset, so the response stays successful unless one of the token-store calls
        // below throws.
        JsonObject jsonObject = new JsonObject();
        jsonObject.setCode(JsonObject.SUCCESS.getCode());
        try {
            // The authentication and its access token are read before anything is removed. Any
            // exception along this chain becomes a FAIL code carrying the exception message.
            OAuth2RefreshToken oAuth2RefreshToken = tokenStore.readRefreshToken(refreshToken);
            OAuth2Authentication oAuth2Authentication = tokenStore.readAuthenticationForRefreshToken(oAuth2RefreshToken);
            OAuth2AccessToken accessToken = tokenStore.getAccessToken(oAuth2Authentication);
            tokenStore.removeRefreshToken(oAuth2RefreshToken);
            tokenStore.removeAccessToken(accessToken);
        } catch (Exception e) {
            jsonObject.setCode(JsonObject.FAIL.getCode());
            jsonObject.setMessage(e.getMessage());
        }
        return jsonObject;
    }

    /**
     * 获取access_token
     *
     * @param userName
     * @param password
     * @return
     */
    @ApiOperation(value = "登录获取用户访问令牌", tags = "登录登出", notes = "基于oauth2密码模式登录,返回access_token,用于内部平台登录使用")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "username", required = true, value = "登录名", paramType = "form"),
            @ApiImplicitParam(name = "password", required = true, value = "登录密码", paramType = "form"),
            @ApiImplicitParam(name = "appId", required = true, value = "应用ID", paramType = "form"),
    })
    @PostMapping("/token")
    @ResponseBody
    public JsonObject getLoginToken(
            @RequestParam("username") String userName,
            @RequestParam("password") String password,
            @RequestParam("appId") String appId,
            @ApiIgnore HttpServletRequest request,
            @ApiIgnore HttpServletResponse response
    ) {
        JsonObject jsonObject = new JsonObject();
        try {
            BaseApp data = baseAppApplicationService.getData(appId);

            // An app that ObjectUtils.isEmpty treats as empty (null included), or one with status
            // 1, is rejected as disabled before any credentials are checked.
            if (ObjectUtils.isEmpty(data) || 1 == data.getStatus()) {
                jsonObject.setCode(JsonObject.FAIL.getCode());
                jsonObject.setMessage(MessageUtils.getMessage("baseapp.exception.disabled", new Object[]{appId}));
                return jsonObject;
            }

            // Derived from the request host and port; see getTenantDomain.
            String tenantDomain = getTenantDomain(request);
            // This token is never authenticated itself. It only serves as the source of the
            // published success or failure event, with the grant details attached; the real
            // credential check happens in getToken.
            UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userName, password);

            Map<String, String> map = new LinkedHashMap<>();
            map.put("grant_type", "password");
            map.put("tenant_domain", tenantDomain);
            map.put("app_id", appId);

            // graphId is optional and only recorded in the event details; it is not passed to
            // getToken.
            String graphId = request.getParameter("graphId");
            if(graphId != null){
                map.put("graphId",graphId);
            }

            authentication.setDetails(map);

            try {
                // Any exception from getToken, including an assertion failure on the app's key or
                // secret, is treated as a failed login.
                OAuth2AccessToken result = this.getToken(userName, password, data, tenantDomain);
                jsonObject.setCode(JsonObject.SUCCESS.getCode());
                jsonObject.setData(result);
                // The success event is published only after the token has been placed in the
                // response.
                InteractiveAuthenticationSuccessEvent successEvent = new InteractiveAuthenticationSuccessEvent(authentication, this.getClass());
                applicationContext.publishEvent(successEvent);
            } catch (Exception e) {
                BadCredentialsException authenticationException = new BadCredentialsException(userName + " login fail.");
                AuthenticationFailureBadCredentialsEvent event = new AuthenticationFailureBadCredentialsEvent(authentication, authenticationException);
                applicationContext.publishEvent(event);

                // Failed credentials set HTTP 401, while the disabled-app and BaseAppException
                // paths keep the default status.
                response.setStatus(HttpStatus.UNAUTHORIZED.value());

                String captchaCode = request.getParameter("captchaCode");
                // The code is -2 when the request carried a non-empty captchaCode and -1
                // otherwise; for example, captchaCode="" still yields -1.
                int errorCode = -1;
                if (captchaCode !=null && !"".equals(captchaCode)) {
                    errorCode = -2;
                }

                jsonObject.setCode(errorCode);
                jsonObject.setMessage(e.getMessage());
            }
        } catch (BaseAppException e) {
            jsonObject.setCode(JsonObject.FAIL.getCode());
            jsonObject.setMessage(e.getMessage());
        }

        return jsonObject;
    }

    @ApiOperation(value = "刷新令牌", tags = "登录登出", notes = "access_token过期后使用refreshToken进行刷新。")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "appId", required = true, value = "应用ID", paramType = "form"),
            @ApiImplicitParam(name = "refreshToken", required = true, value = "刷新令牌", paramType = "form")
    })
    @PostMapping("/refreshToken")
    @ResponseBody
    public JsonObject refreshToken(
            @RequestParam("appId") String appId,
            @RequestParam("refreshToken") String refreshToken) throws Exception {
        // Unlike login, this path makes no disabled-app check and sets the code only on failure. A
        // null app fails through the catch below with that exception's message.
        JsonObject jsonObject = new JsonObject();


        try {
            BaseApp data = baseAppApplicationService.getData(appId);
            Map<String, String> postParameters = new HashMap<>();

            postParameters.put("client_id",data.getAppKey());
            postParameters.put("client_secret",data.getAppSecret());
            postParameters.put("grant_type", "refresh_token");
            postParameters.put("refresh_token", refreshToken);

            // The app key and secret form the client authentication that accompanies the
            // refresh_token grant parameters.
            Authentication auth = new UsernamePasswordAuthenticationToken(postParameters.get("client_id"),
                    postParameters.get("client_secret"), Collections.emptyList());

            ResponseEntity<OAuth2AccessToken> responseEntity =
                    endpoints.tokenEndpoint().postAccessToken(auth, postParameters);

            jsonObject.setData(responseEntity.getBody());

        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.setCode(JsonObject.FAIL.getCode());
            jsonObject.setMessage(e.getMessage());
        }

        return jsonObject;
    }

    /**
     * username, password, client_id, client_secret, tenant_domain, app_id, grant_type
     *
     * @param userName
     * @param password
     * @throws Exception
     */
    public OAuth2AccessToken getToken(String userName, String password, BaseApp baseApp, String tenantDomain) throws Exception {
        // The map mirrors a password-grant token request, with tenant_domain and app_id added as
        // extra parameters.
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("username", userName);
        postParameters.put("password", password);
        postParameters.put("client_id", baseApp.getAppKey());
        postParameters.put("client_secret", baseApp.getAppSecret());
        postParameters.put("tenant_domain", tenantDomain);
        postParameters.put("app_id", baseApp.getAppId());
        postParameters.put("grant_type", "password");

        // Assert.notNull throws IllegalArgumentException when the app has no key or secret, before
        // the token endpoint is called.
        Assert.notNull(postParameters.get("client_id"), "client_id not null");
        Assert.notNull(postParameters.get("client_secret"), "client_secret not null");

        Authentication auth = new UsernamePasswordAuthenticationToken(postParameters.get("client_id"),
                postParameters.get("client_secret"), Collections.emptyList());

        ResponseEntity<OAuth2AccessToken> responseEntity =
                endpoints.tokenEndpoint().postAccessToken(auth, postParameters);
        // Only the body is returned; the status of the endpoint's ResponseEntity is not checked.
        return responseEntity.getBody();
    }

    /**
     * Example: host app.test on port 8080 yields "app.test:8080", and on port 80 just "app.test".
     * Every port other than 80, 443 included, is appended.
     */
    private String getTenantDomain(HttpServletRequest request) {
        StringBuilder tenantUrl = new StringBuilder(request.getServerName());
        if (request.getServerPort() != 80) {
            tenantUrl.append(":" + request.getServerPort());
        }
        return tenantUrl.toString();
    }
}
