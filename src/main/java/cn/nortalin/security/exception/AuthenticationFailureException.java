/*
 * Authentication exception whose message is resolved from an internationalization key, with the
 * optional string arguments filled into that message.
 */
package cn.nortalin.security.exception;

import com.gold.nortalin.utils.MessageUtils;

import org.springframework.security.core.AuthenticationException;

/**
 * 认证失败异常。消息通过国际化key获取，可传递参数
 */
public class AuthenticationFailureException extends AuthenticationException {
    public AuthenticationFailureException(String message,String ... arg) {
        super(MessageUtils.getMessage(message,arg));
    }
}
