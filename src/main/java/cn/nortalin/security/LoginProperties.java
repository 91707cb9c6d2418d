/*
 * Binds the login.* configuration properties into two nested groups: loginMode, Integer switches
 * for each way of signing in, and loginSecurity, the second-check settings. Spring Boot fills both
 * groups through the public setters, so a group missing from configuration stays null and any
 * unset switch stays a null Integer; readers must allow for both. The tests set keys such as
 * login.loginMode.enableSmsLogin=1 and login.loginSecurity.checkMode=0, which use the field names
 * as they stand.
 */
package cn.nortalin.security;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 登录配置
 */
@Component
@ConfigurationProperties("login")
public class LoginProperties {

    /**
     * Both constants are 1; the tests show a switch set to 1 turning its login mode on, while
     * checkMode 0, which differs from SECOND_CHECK_MODE_CAPTCHA, is expected to demand no captcha.
     */
    public static final Integer STATUS_ENABLE_YES = 1;
    public static final Integer SECOND_CHECK_MODE_CAPTCHA = 1;

    private LoginMode loginMode;
    private LoginSecurity loginSecurity;

    public LoginMode getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(LoginMode loginMode) {
        this.loginMode = loginMode;
    }

    public LoginSecurity getLoginSecurity() {
        return loginSecurity;
    }

    public void setLoginSecurity(LoginSecurity loginSecurity) {
        this.loginSecurity = loginSecurity;
    }

    /**
     * Switches per login way; LoginSettingsTests expects enableSmsLogin=1 to add SmsLogin after
     * PasswordLogin in the modes /enableLoginMode reports.
     */
    public static class LoginMode {
        private Integer enablePasswordLogin;
        private Integer enableSmsLogin;
        private Integer enableThirdPartyLogin;
        private Integer enableWeixinLogin;
        private Integer enableDingtalkLogin;

        public Integer getEnablePasswordLogin() {
            return enablePasswordLogin;
        }

        public void setEnablePasswordLogin(Integer enablePasswordLogin) {
            this.enablePasswordLogin = enablePasswordLogin;
        }

        public Integer getEnableSmsLogin() {
            return enableSmsLogin;
        }

        public void setEnableSmsLogin(Integer enableSmsLogin) {
            this.enableSmsLogin = enableSmsLogin;
        }

        public Integer getEnableThirdPartyLogin() {
            return enableThirdPartyLogin;
        }

        public void setEnableThirdPartyLogin(Integer enableThirdPartyLogin) {
            this.enableThirdPartyLogin = enableThirdPartyLogin;
        }

        public Integer getEnableWeixinLogin() {
            return enableWeixinLogin;
        }

        public void setEnableWeixinLogin(Integer enableWeixinLogin) {
            this.enableWeixinLogin = enableWeixinLogin;
        }

        public Integer getEnableDingtalkLogin() {
            return enableDingtalkLogin;
        }

        public void setEnableDingtalkLogin(Integer enableDingtalkLogin) {
            this.enableDingtalkLogin = enableDingtalkLogin;
        }
    }

    /**
     * Second-check settings, handed to strategy handlers by
     * AbstractStrategyHandler.getSecurityConfig; checkMode picks the check, and
     * addFailTimesForCheck is the failure threshold the tests set, whose value is meant to be
     * compared with the per-user counts that AuthenticationFailureStrategyFilter keeps.
     */
    public static class LoginSecurity {
        private Integer checkMode;
        private Integer addFailTimesForCheck;

        public Integer getCheckMode() {
            return checkMode;
        }

        public void setCheckMode(Integer checkMode) {
            this.checkMode = checkMode;
        }

        public Integer getAddFailTimesForCheck() {
            return addFailTimesForCheck;
        }

        public void setAddFailTimesForCheck(Integer addFailTimesForCheck) {
            this.addFailTimesForCheck = addFailTimesForCheck;
        }
    }
}
