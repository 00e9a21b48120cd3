package com.evletix.fsc.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Stand-in support for tests and the example: starts {@link StubServers} on 127.0.0.1 once per JVM, on the port of
 * the setting {@code stubs.port} (a free port when it is not set), and adds {@code stubs.port} and the stand-ins'
 * URLs as the lowest-priority settings of every Spring Boot application started on this class path.
 */
public class StubsEnvironmentPostProcessor implements EnvironmentPostProcessor {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        try {
            StubServers.jdbcUrl = environment.getProperty("spring.datasource.url", StubServers.jdbcUrl);
            int port = StubServers.start(environment.getProperty("stubs.port", Integer.class, 0));
            Map<String, Object> settings = new HashMap<>(StubServers.urls(port));
            settings.put("stubs.port", port);
            environment.getPropertySources().addLast(new MapPropertySource("stubs", settings));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
