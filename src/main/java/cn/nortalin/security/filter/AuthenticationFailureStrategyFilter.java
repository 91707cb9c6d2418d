/*
 * Screens each POST to /sso/token before the login runs: it passes the username and that user's
 * current failure count to a list of strategy handlers, and any one of them can reject the attempt
 * by throwing AuthenticationFailureException, which is answered here with a 401 JSON body. The
 * counts come from Spring Security events: each AuthenticationFailureBadCredentialsEvent adds one
 * for the authentication's name, and an InteractiveAuthenticationSuccessEvent drops that name, so
 * a count holds the failures since the user's last success. As a Filter bean, Spring Boot
 * registers it for every request, so it matches the path itself.
 */
package cn.nortalin.security.filter;

import cn.nortalin.security.exception.AuthenticationFailureException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gold.nortalin.web.json.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 登录前按失败次数执行二次校验策略
 */
@Component
public class AuthenticationFailureStrategyFilter extends OncePerRequestFilter {

    /**
     * Only this path with POST is checked; any other path or method skips the handlers entirely.
     */
    private final AntPathRequestMatcher loginMatcher = new AntPathRequestMatcher("/sso/token", "POST");

    // failed logins per username, counted from the events the login publishes
    private final Map<String, Integer> failTotalNums = new ConcurrentHashMap<>();

    @Autowired
    private List<AuthenticationFailureStrategyHandler> handlers;

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // A login request without a username parameter also gives null and passes on unchecked.
        String username = loginMatcher.matches(request) ? request.getParameter("username") : null;
        if (username != null) {
            // The count is copied into FailRecord once, so every handler sees the same snapshot
            // even if events change the map meanwhile; a name never counted, or cleared by a
            // success, gets 0.
            PreAuthenticationToken token = new PreAuthenticationToken(username, new FailRecord(failTotalNums.getOrDefault(username, 0)));
            try {
                for (AuthenticationFailureStrategyHandler handler : handlers) {
                    // With &&, authenticate runs only for a handler that supports the token; false
                    // moves on to the next handler, and if none returns true the request still
                    // continues down the chain.
                    if (handler.supports(token, request) && handler.authenticate(token, request)) {
                        break;
                    }
                }
            } catch (AuthenticationFailureException e) {
                // The rejection ends the request without calling the chain, so the login endpoint
                // does not run for it and this attempt adds no failure; the body uses
                // JsonObject.FAIL's code with the exception message, which the tests expect to be
                // the captcha error text.
                response.setStatus(HttpStatus.UNAUTHORIZED.value());
                response.setContentType(MediaType.APPLICATION_JSON_VALUE);
                objectMapper.writeValue(response.getOutputStream(), new JsonObject(null, JsonObject.FAIL.getCode(), e.getMessage()));
                return;
            }
        }
        filterChain.doFilter(request, response);
    }

    @EventListener
    public void onFailure(AuthenticationFailureBadCredentialsEvent event) {
        // merge adds atomically in the ConcurrentHashMap: the first failure stores 1, and the
        // third turns 2 into 3. The key is the authentication's name, which must equal the
        // username parameter for doFilterInternal to find it.
        failTotalNums.merge(event.getAuthentication().getName(), 1, Integer::sum);
    }

    @EventListener
    public void onSuccess(InteractiveAuthenticationSuccessEvent event) {
        // Removing the entry resets the user to 0; in the tests, carol needs a captcha after three
        // failures until one success clears her count.
        failTotalNums.remove(event.getAuthentication().getName());
    }

    /**
     * Strategy contract; all beans of this type are injected into the handlers list and tried in
     * that list's order.
     */
    public interface AuthenticationFailureStrategyHandler {

        boolean supports(PreAuthenticationToken authentication, HttpServletRequest httpRequest);

        // true settles the request: later handlers are skipped
        boolean authenticate(PreAuthenticationToken authentication, HttpServletRequest httpRequest);
    }

    /**
     * Immutable input for each handler: the submitted username and its failure snapshot.
     */
    public static class PreAuthenticationToken {
        private final String username;
        private final FailRecord failRecord;

        public PreAuthenticationToken(String username, FailRecord failRecord) {
            this.username = username;
            this.failRecord = failRecord;
        }

        public String getUsername() {
            return username;
        }

        public FailRecord getFailRecord() {
            return failRecord;
        }
    }

    public static class FailRecord {
        private final int failTotalNum;

        public FailRecord(int failTotalNum) {
            this.failTotalNum = failTotalNum;
        }

        public int getFailTotalNum() {
            return failTotalNum;
        }
    }
}
