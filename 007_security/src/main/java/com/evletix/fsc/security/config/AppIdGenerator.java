/*
 * Builds an identifier for the running application instance: the INSTANCE system property wins if
 * set; otherwise application name, port and process id are joined.
 */
package com.evletix.fsc.security.config;

import java.util.Objects;

import org.springframework.boot.system.ApplicationPid;
import org.springframework.core.env.Environment;

public class AppIdGenerator {

    private final String appName;
    private final String port;

    public AppIdGenerator(Environment env) {
        Objects.requireNonNull(env, "The environment can not be empty.");
        this.appName = env.getProperty("spring.application.name", "EMPTY_APP_NAME");
        this.port = env.getProperty("server.port", "EMPTY_PORT");
    }

    public String toString() {
        String appId = System.getProperty("INSTANCE");
        if (appId != null) {
            return appId;
        }
        String pid = new ApplicationPid().toString();
        // For example, name orders, port 8080 and pid 4242 give orders:8080_4242; unset properties
        // appear as their EMPTY_ fallbacks.
        return appName + ":" + port + "_" + pid;
    }

}
