/*
 * Unchecked exception for application lookups that carries only a ready-made message, so callers
 * need not declare it.
 */
package cn.nortalin.secrity.baseapp.domain.exception;

/**
 * 接入应用异常
 */
public class BaseAppException extends RuntimeException {
    public BaseAppException(String message) {
        super(message);
    }
}
