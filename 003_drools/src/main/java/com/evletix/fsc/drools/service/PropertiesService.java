/*
 * Read/write access to the rule-server settings: base URL, basic-auth username and password, and
 * three timeouts. DroolsServiceImpl reads the URL and credentials from this on each request.
 */
package com.evletix.fsc.drools.service;

public interface PropertiesService {

    String getKieServerUrl();

    void setKieServerUrl(String kieServerUrl);

    String getKieServerUsername();

    void setKieServerUsername(String kieServerUsername);

    String getKieServerPassword();

    void setKieServerPassword(String kieServerPassword);

    Long getKieServerTimeout();

    void setKieServerTimeout(Long kieServerTimeout);

    Integer getSocketTimeout();

    void setSocketTimeout(Integer socketTimeout);

    Integer getConnectTimeout();

    void setConnectTimeout(Integer connectTimeout);
}
