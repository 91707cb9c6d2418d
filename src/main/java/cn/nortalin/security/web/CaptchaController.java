/*
 * Generates a four-character image captcha, 100 by 28 pixels, and streams it to the client. Before
 * sending the image, it caches the lowercased text for five minutes in the
 * "authentication-server-captcha" region. The cache key is UNION_CAPTCHA_KEY plus the caller's
 * captchaKey or, if absent, the session id, so a verifier must build the same key to find the
 * code.
 */
package cn.nortalin.security.web;

import com.gold.nortalin.cache.CacheHelper;
import com.wf.captcha.SpecCaptcha;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("ImgCaptchaController")
@Api(tags = "显示验证码")
public class CaptchaController {

    private final Log logger = LogFactory.getLog(getClass());

    @RequestMapping("/captcha/img")
    @ApiOperation(value = "显示图形验证码")
    public void imgCaptcha(@RequestParam(value = "captchaKey", required = false) String captchaKey, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.info("准备生成验证码，sessionId：" + request.getSession().getId());
        SpecCaptcha specCaptcha = new SpecCaptcha(100, 28, 4);

        // Stored lowercased, so any comparison against it must also lowercase the user's input.
        String verCode = specCaptcha.text().toLowerCase();

        // cache the code for five minutes, under the session when no key is given
        if (captchaKey == null) {
            captchaKey = request.getSession().getId();
        }
        // For example, captchaKey "abc" is stored as "UNION_CAPTCHA_KEY_abc" with a lifetime of 5
        // * 60 = 300.
        CacheHelper.put("authentication-server-captcha", UNION_CAPTCHA_KEY + captchaKey, verCode, 5 * 60L);

        specCaptcha.out(response.getOutputStream());
    }

    public static final String UNION_CAPTCHA_KEY = "UNION_CAPTCHA_KEY_";
}
