/*
 * Mutable holder of the rule-server settings. DroolsConfig fills it by copying same-named
 * properties from DroolsProperties, and DroolsServiceImpl reads the URL and credentials from it on
 * every request. A property missing from the source leaves its field null.
 */
package com.evletix.fsc.drools.service.impl;

import com.evletix.fsc.drools.service.PropertiesService;

public class PropertiesServiceImpl implements PropertiesService {

    /**
     * The base URL that "/containers/instances/<artifactId>" is appended to. A trailing slash here
     * gives a double slash in the request path.
     */
    private String kieServerUrl;
    private String kieServerUsername;
    /**
     * Kept as a plain String and combined with the username into the basic-auth header on each
     * request.
     */
    private String kieServerPassword;
    private Long kieServerTimeout;
    /**
     * socketTimeout and connectTimeout share names with the DroolsProperties values that
     * DroolsConfig applies, in milliseconds, as the RestTemplate's read and connect timeouts.
     */
    private Integer socketTimeout;
    private Integer connectTimeout;

    @Override
    public String getKieServerUrl() {
        return this.kieServerUrl;
    }

    @Override
    public void setKieServerUrl(String kieServerUrl) {
        this.kieServerUrl = kieServerUrl;
    }

    @Override
    public String getKieServerUsername() {
        return this.kieServerUsername;
    }

    @Override
    public void setKieServerUsername(String kieServerUsername) {
        this.kieServerUsername = kieServerUsername;
    }

    @Override
    public String getKieServerPassword() {
        return this.kieServerPassword;
    }

    @Override
    public void setKieServerPassword(String kieServerPassword) {
        this.kieServerPassword = kieServerPassword;
    }

    @Override
    public Long getKieServerTimeout() {
        return kieServerTimeout;
    }

    @Override
    public void setKieServerTimeout(Long kieServerTimeout) {
        this.kieServerTimeout = kieServerTimeout;
    }

    @Override
    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    @Override
    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    @Override
    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
}
