package com.evletix.fsc.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Stand-in support for tests: starts {@link StubServers} on a free port of 127.0.0.1 once per JVM and adds their
 * URLs as the lowest-priority settings of every Spring Boot application the tests start.
 */
public class StubsEnvironmentPostProcessor implements EnvironmentPostProcessor {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        try {
            environment.getPropertySources().addLast(new MapPropertySource("stubs", StubServers.urls(StubServers.start(0))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
