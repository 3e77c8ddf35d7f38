/*
 * Starts the Spring Boot application with scheduled tasks enabled and adds two beans: a BCrypt
 * password encoder and a startup runner. The runner calls HospitalService.initDefaultHospitals
 * once, after the context is built.
 */
package cn.galvobex.sleep;

import cn.galvobex.sleep.service.HospitalService;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 睡眠监测服务启动类
 */
@SpringBootApplication
@EnableScheduling
public class SleepApplication {

    public static void main(String[] args) {
        // Passes the command-line arguments to Spring Boot, which builds the context and then runs
        // every CommandLineRunner bean.
        SpringApplication.run(SleepApplication.class, args);
    }

    /** 用户密码加密（BCrypt） */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt adds a random salt to each hash, so the same password hashes differently each
        // time; check passwords with matches, not by comparing hashes.
        return new BCryptPasswordEncoder();
    }

    /** 启动时初始化默认区域及床位 */
    @Bean
    public CommandLineRunner initDefaultHospitals(HospitalService hospitalService) {
        // Runs after the context has started, so the service and its repositories are ready; if it
        // throws, startup fails.
        return args -> hospitalService.initDefaultHospitals();
    }
}
