/*
 * Serves two read endpoints. /user reports the current authenticated principal or an anonymous
 * marker. /enableLoginMode turns the injected LoginProperties into a list of enabled login-method
 * names plus a flag telling the login page whether to show a captcha.
 */
package cn.nortalin.security.web;

import cn.nortalin.security.LoginProperties;

import com.gold.nortalin.web.json.JsonObject;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LocalUserInfoController {

    @Autowired
    private LoginProperties loginProperties;


    @InitBinder
    public void initBinder(WebDataBinder binder){
        // Request parameters with these names are never bound onto objects in this controller's
        // handlers.
        binder.setDisallowedFields("admin","password","root","secret");
    }

    @GetMapping("/user")
    public JsonObject currentUserName(Authentication principal) {
        // With no authentication resolved, the endpoint returns the "_ANONYMOUS_" marker instead
        // of an error.
        if(principal == null){
            return new JsonObject("_ANONYMOUS_");
        }
        return new JsonObject(principal.getPrincipal(),JsonObject.SUCCESS.getCode(),"Authorized");
    }

    @GetMapping("/enableLoginMode")
    @ApiOperation(value = "获取当前启用的登录方式",tags = "登录登出",notes = "获取当前启用的登录方式")
    public JsonObject getEnableLoginMode() {

        List<String> enableLoginModeList = new ArrayList<>();
        LoginProperties.LoginMode loginMode = loginProperties.getLoginMode();
        // A missing LoginMode yields an empty list, while showCaptcha is still computed below.
        if(loginMode != null){
            // Objects.equals lets an unset flag count as disabled. The check order fixes the list
            // order: with password and SMS enabled the list is ["PasswordLogin", "SmsLogin"].
            if(Objects.equals(loginMode.getEnablePasswordLogin(),LoginProperties.STATUS_ENABLE_YES)){
                enableLoginModeList.add("PasswordLogin");
            }
            if(Objects.equals(loginMode.getEnableSmsLogin(),LoginProperties.STATUS_ENABLE_YES)){
                enableLoginModeList.add("SmsLogin");
            }
            if(Objects.equals(loginMode.getEnableThirdPartyLogin(),LoginProperties.STATUS_ENABLE_YES)){
                enableLoginModeList.add("ThirdPartyLogin");
            }
            if(Objects.equals(loginMode.getEnableWeixinLogin(),LoginProperties.STATUS_ENABLE_YES)){
                enableLoginModeList.add("WeixinLogin");
            }
            if(Objects.equals(loginMode.getEnableDingtalkLogin(),LoginProperties.STATUS_ENABLE_YES)){
                enableLoginModeList.add("DingtalkLogin");
            }
        }
        Map<String,Object> jsonMap = new HashMap<>();
        jsonMap.put("loginMode",enableLoginModeList);
        // This is true only when getAddFailTimesForCheck() is 0; a value of 3 gives false.
        jsonMap.put("showCaptcha",loginProperties.getLoginSecurity().getAddFailTimesForCheck().intValue() == 0);
        return new JsonObject(jsonMap);

    }

}
