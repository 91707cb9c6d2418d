/*
 * Starts the Spring Boot service; scanning from cn.nortalin, not just this class's package, also
 * picks up beans under cn.nortalin.secrity such as BaseAppApplicationService.
 */
package cn.nortalin.security;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 认证服务启动类
 */
@SpringBootApplication(scanBasePackages = "cn.nortalin")
public class SecurityApplication {

    public static void main(String[] args) {
        SpringApplication.run(SecurityApplication.class, args);
    }
}
