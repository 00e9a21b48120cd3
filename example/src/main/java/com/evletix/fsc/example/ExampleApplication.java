/*
 * Starts a Spring Boot servlet application whose one endpoint counts visits in the HTTP session.
 */
package com.evletix.fsc.example;

import com.evletix.fsc.core.annotation.TpResourceMapping;

import jakarta.servlet.http.HttpSession;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The shortest host of the library: a servlet application with one controller; every part of the library comes in
 * through its auto-configuration. Settings: example.yml.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ExampleApplication.class);
        // Default properties rank lowest, so Boot reads the example.* config files unless a
        // setting such as --spring.config.name on the command line overrides this.
        application.setDefaultProperties(Map.of("spring.config.name", "example"));
        application.run(args);
    }

    @RestController
    @TpResourceMapping(value = "/example", resourceId = "01", resourceName = "Example")
    public static class ExampleController {

        @GetMapping("/example/hello")
        @TpResourceMapping(value = "/hello", resourceId = "01", resourceName = "Hello")
        public Map<String, Object> hello(HttpSession session) {
            Integer visits = (Integer) session.getAttribute("visits");
            // The first call finds no attribute and stores 1, and each later call adds one, so the
            // third call in a session answers visits 3.
            session.setAttribute("visits", visits == null ? 1 : visits + 1);
            // Map.of would reject a null here, but the attribute was set one line earlier.
            return Map.of("resCode", "0000", "resMsg", "hello", "visits", session.getAttribute("visits"));
        }
    }
}
