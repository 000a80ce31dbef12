/*
 * Boots the Spring application and scans every component under com.af.v4, so the beans of all
 * packages load.
 */
package com.af.v4.system.restful;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.af.v4")
public class Application {
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
