/*
 * Runs the service in its own Spring context, with SMS login on, checkMode 0 and
 * addFailTimesForCheck 0, and checks the reported login modes and a plain login against these
 * settings; the properties differ from SecurityApplicationTests, so the two classes share no
 * failure counts.
 */
package cn.nortalin.security;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "login.loginMode.enableSmsLogin=1", "login.loginSecurity.checkMode=0", "login.loginSecurity.addFailTimesForCheck=0"})
class LoginSettingsTests {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void settingsChangeModesAndCaptchaCheck() {
        Map<String, Object> data = (Map<String, Object>) rest.getForObject("/enableLoginMode", Map.class).get("data");
        // Modes are expected in this order, password before SMS.
        assertEquals(List.of("PasswordLogin", "SmsLogin"), data.get("loginMode"));
        // showCaptcha is expected true here, while default settings in SecurityApplicationTests
        // expect false.
        assertEquals(true, data.get("showCaptcha"));
        // another check mode asks no captcha, even at threshold 0
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>(
                Map.of("username", List.of("alice"), "password", List.of("secret"), "appId", List.of("app1")));
        assertEquals(0, rest.postForObject("/sso/token", form, Map.class).get("code"));
    }
}
