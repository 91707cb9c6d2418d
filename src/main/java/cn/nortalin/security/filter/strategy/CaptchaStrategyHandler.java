/*
 * Second-check login strategy that demands a captcha once a user's recorded login failures reach a
 * configured threshold. supports applies the handler only when the configured check mode is the
 * captcha mode and the failure record's total count is at least the configured add-fail-times
 * value. authenticate then compares the submitted captchaCode with the code cached under a key
 * built from captchaKey, or from the session id when captchaKey is absent. A mismatch throws, and
 * a match evicts the cached code.
 */
package cn.nortalin.security.filter.strategy;

import cn.nortalin.security.LoginProperties;
import cn.nortalin.security.LoginProperties.LoginSecurity;
import cn.nortalin.security.exception.AuthenticationFailureException;
import cn.nortalin.security.filter.AuthenticationFailureStrategyFilter.AuthenticationFailureStrategyHandler;
import cn.nortalin.security.filter.AuthenticationFailureStrategyFilter.PreAuthenticationToken;

import com.gold.nortalin.cache.CacheHelper;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * 验证码验证策略
 */
@Component
public class CaptchaStrategyHandler extends AbstractStrategyHandler implements AuthenticationFailureStrategyHandler {
    private final Log logger = LogFactory.getLog(getClass());
    @Override
    public boolean supports(PreAuthenticationToken authentication, HttpServletRequest httpRequest) {
        LoginSecurity securityConfig = getSecurityConfig();
        Integer checkMode = securityConfig.getCheckMode();

        // Comparing the intValue of both values avoids comparing the two boxed Integers by
        // identity.
        if(checkMode.intValue() != LoginProperties.SECOND_CHECK_MODE_CAPTCHA.intValue()){
            return false;
        }

        logger.info("FailTotalNum:" + authentication.getFailRecord().getFailTotalNum());
        logger.info("FailTimesForCheck:" + securityConfig.getAddFailTimesForCheck());

        // Example: with a threshold of 3, the captcha is required from the third recorded failure
        // on (3 >= 3) but not at two failures (2 >= 3 is false).
        return authentication.getFailRecord().getFailTotalNum() >= securityConfig.getAddFailTimesForCheck();
    }

    @Override
    public  boolean authenticate(PreAuthenticationToken authentication, HttpServletRequest httpRequest){
        String captcha = httpRequest.getParameter("captchaCode");
        String captchaKey = httpRequest.getParameter("captchaKey");
        // Without an explicit captchaKey the session id becomes the key, so the captcha must have
        // been cached under the same session's id.
        if (captchaKey == null) {
            captchaKey = httpRequest.getSession().getId();
        }
        Object cachedCode =  CacheHelper.getByCacheName("authentication-server-captcha","UNION_CAPTCHA_KEY_" + captchaKey);

        // The submission is lower-cased with the English locale and then compared exactly with the
        // cached value's string form. A missing cached code and a missing submission both fail the
        // same way as a wrong code.
        if (cachedCode == null || captcha ==null || !cachedCode.toString().equals(captcha.toLowerCase(Locale.ENGLISH))) {
            throw new AuthenticationFailureException("captcha.exception.captchaError");
        } else {
            CacheHelper.evict("UNION_CAPTCHA_KEY_" + captchaKey);
        }
        return false;
    }

}
