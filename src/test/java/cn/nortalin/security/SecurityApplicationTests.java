/*
 * End-to-end tests against the server on a random port, sending form posts and reading the code,
 * message and data of each JSON answer. Helpers build an app1 login, take tokens from it, call
 * /user with a Bearer header and read a captcha's code straight from the cache, which works
 * because the server runs in the test's own JVM. All tests share one context and so one map of
 * failure counts; each failure-count scenario therefore uses its own user, bob or carol.
 */
package cn.nortalin.security;

import com.gold.nortalin.cache.CacheHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SecurityApplicationTests {

    /**
     * Message a 401 answer carries when a required captcha is missing or wrong.
     */
    private static final String CAPTCHA_ERROR = "验证码错误";

    @Autowired
    private TestRestTemplate rest;

    private ResponseEntity<Map> post(String path, String... params) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // params alternate name and value: ("a", "1", "b", "2") adds a=1 and b=2; an odd count
        // fails with an index error on the last name.
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        // A MultiValueMap body is sent form-encoded.
        return rest.postForEntity(path, form, Map.class);
    }

    private ResponseEntity<Map> login(String username, String password, String... params) {
        // Extra pairs follow the fixed username, password and appId app1, so a test can add
        // captchaKey and captchaCode.
        return post("/sso/token", Stream.concat(Stream.of("username", username, "password", password, "appId", "app1"),
                Stream.of(params)).toArray(String[]::new));
    }

    private Map<String, String> token(String username) {
        // The data of a successful login holds access_token and refresh_token.
        return (Map<String, String>) login(username, "secret").getBody().get("data");
    }

    private ResponseEntity<Map> currentUser(String accessToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        return rest.exchange("/user", HttpMethod.GET, new HttpEntity<>(headers), Map.class);
    }

    private String captcha(String captchaKey) {
        // Requesting the image makes the server create and cache a code for the key; the bytes are
        // discarded.
        rest.getForObject("/captcha/img?captchaKey=" + captchaKey, byte[].class);
        // The cache read is the in-process one the server wrote to, so the test gets the exact
        // code it must send.
        return (String) CacheHelper.getByCacheName("authentication-server-captcha", "UNION_CAPTCHA_KEY_" + captchaKey);
    }

    @Test
    void captchaImageCachesItsCode() throws Exception {
        // The image is expected to be 100 by 28 pixels, and its code four lower-case characters.
        byte[] png = rest.getForObject("/captcha/img?captchaKey=k1", byte[].class);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(List.of(100, 28), List.of(image.getWidth(), image.getHeight()));
        String code = (String) CacheHelper.getByCacheName("authentication-server-captcha", "UNION_CAPTCHA_KEY_k1");
        assertEquals(code.toLowerCase(), code);
        assertEquals(4, code.length());
    }

    @Test
    void enabledLoginModesFollowSettings() {
        Map<String, Object> data = (Map<String, Object>) rest.getForObject("/enableLoginMode", Map.class).get("data");
        // Default settings are expected to list only password login and show no captcha.
        assertEquals(List.of("PasswordLogin"), data.get("loginMode"));
        assertEquals(false, data.get("showCaptcha"));
    }

    @Test
    void userWithTokenIsAuthorizedAndWithoutIsAnonymous() {
        // Without a token /user is permitted and answers with the anonymous marker.
        assertEquals("_ANONYMOUS_", rest.getForObject("/user", Map.class).get("data"));
        Map<String, Object> user = currentUser(token("alice").get("access_token")).getBody();
        assertEquals("Authorized", user.get("message"));
        assertEquals("alice", ((Map<String, Object>) user.get("data")).get("username"));
    }

    @Test
    void wrongPasswordIsUnauthorized() {
        // A success first clears any count bob may carry, so the next failure starts from a clean
        // count.
        assertEquals(0, login("bob", "secret").getBody().get("code"));
        ResponseEntity<Map> wrong = login("bob", "bad");
        assertEquals(HttpStatus.UNAUTHORIZED, wrong.getStatusCode());
        // A wrong password without a captcha code is expected to give -1; sending a captchaCode
        // changes the expected code to -2.
        assertEquals(-1, wrong.getBody().get("code"));
        assertEquals(-2, login("bob", "bad", "captchaCode", "x").getBody().get("code"));
    }

    @Test
    void disabledOrUnknownAppFails() {
        Map<String, Object> disabled = post("/sso/token", "username", "alice", "password", "secret", "appId", "app2").getBody();
        // A disabled app and an unknown app both give code 1, with a message naming the app id.
        assertEquals(List.of(1, "应用app2已停用"), List.of(disabled.get("code"), disabled.get("message")));
        Map<String, Object> unknown = post("/sso/token", "username", "alice", "password", "secret", "appId", "nope").getBody();
        assertEquals(List.of(1, "应用nope不存在"), List.of(unknown.get("code"), unknown.get("message")));
    }

    @Test
    void refreshTokenGivesNewAccessToken() {
        Map<String, String> token = token("alice");
        // Refresh goes through /sso/refreshToken with appId and the refresh token, and must yield
        // a different access token.
        Map<String, Object> refreshed = post("/sso/refreshToken", "appId", "app1", "refreshToken", token.get("refresh_token")).getBody();
        assertNotEquals(token.get("access_token"), ((Map<String, Object>) refreshed.get("data")).get("access_token"));
        // An unknown refresh token gives code 1.
        assertEquals(1, post("/sso/refreshToken", "appId", "app1", "refreshToken", "bad").getBody().get("code"));
    }

    @Test
    void logoutRevokesTokens() {
        Map<String, String> token = token("alice");
        // Logout by refresh token also invalidates the matching access token, and a second logout
        // with the same token gives code 1.
        assertEquals(0, post("/sso/logout", "refreshToken", token.get("refresh_token")).getBody().get("code"));
        assertEquals(HttpStatus.UNAUTHORIZED, currentUser(token.get("access_token")).getStatusCode());
        assertEquals(1, post("/sso/logout", "refreshToken", token.get("refresh_token")).getBody().get("code"));
    }

    @Test
    void captchaIsAskedAfterThreeFailedLoginsUntilASuccess() {
        // each failure counts once, so all three reach the password check
        for (int i = 0; i < 3; i++) {
            // carol's count runs 1, 2, 3.
            assertEquals(-1, login("carol", "bad").getBody().get("code"));
        }
        // At three failures even the right password without a captcha is refused with 401 and the
        // captcha error.
        ResponseEntity<Map> noCaptcha = login("carol", "secret");
        assertEquals(HttpStatus.UNAUTHORIZED, noCaptcha.getStatusCode());
        assertEquals(CAPTCHA_ERROR, noCaptcha.getBody().get("message"));
        String code = captcha("c1");
        // A wrong code for an existing key is refused the same way.
        assertEquals(CAPTCHA_ERROR, login("carol", "secret", "captchaKey", "c1", "captchaCode", "wrong").getBody().get("message"));
        // The upper-cased code passes the captcha check, so the bad password is reached and gives
        // -2, adding a fourth failure.
        assertEquals(-2, login("carol", "bad", "captchaKey", "c1", "captchaCode", code.toUpperCase()).getBody().get("code"));
        // a matched captcha is used up
        assertEquals(CAPTCHA_ERROR, login("carol", "secret", "captchaKey", "c1", "captchaCode", code).getBody().get("message"));
        // alice's success leaves carol's count untouched, since counts are kept per name.
        assertEquals(0, login("alice", "secret").getBody().get("code"));
        // A fresh key c2 with its own code lets carol in, and that success clears her count, so
        // the last login needs no captcha.
        assertEquals(0, login("carol", "secret", "captchaKey", "c2", "captchaCode", captcha("c2")).getBody().get("code"));
        assertEquals(0, login("carol", "secret").getBody().get("code"));
    }
}
