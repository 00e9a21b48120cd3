/*
 * Sets up the rule-execution client as Spring beans. It binds DroolsProperties, then copies its
 * matching properties into a PropertiesServiceImpl bean. It also builds a RestTemplate whose
 * connect and read timeouts come from those same properties. DroolsServiceImpl is created plainly
 * and gets its PropertiesService and RestTemplate through field injection.
 */
package com.evletix.fsc.drools.config;

import com.evletix.fsc.drools.service.impl.DroolsServiceImpl;
import com.evletix.fsc.drools.service.impl.PropertiesServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableConfigurationProperties(DroolsProperties.class)
public class DroolsConfig {

    private static Logger logger = LoggerFactory.getLogger(DroolsConfig.class);

    @Autowired
    private DroolsProperties droolsProperties;

    @Bean
    public DroolsServiceImpl droolsService() {
        return new DroolsServiceImpl();
    }

    @Bean
    public PropertiesServiceImpl propertiesService() {
        PropertiesServiceImpl propertiesService = new PropertiesServiceImpl();
        // BeanUtils.copyProperties matches by property name and compatible type. A
        // DroolsProperties property with no same-named setter here is silently skipped.
        BeanUtils.copyProperties(droolsProperties, propertiesService);
        return propertiesService;
    }

    /**
     * The bean is created only when no other RestTemplate bean exists. If another one exists,
     * these timeouts are not applied to the template DroolsServiceImpl receives.
     */
    @Bean
    @ConditionalOnMissingBean
    public RestTemplate restTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // A null timeout leaves the factory default in place. Values are milliseconds, and
        // socketTimeout becomes the read timeout.
        if (droolsProperties.getConnectTimeout() != null) {
            requestFactory.setConnectTimeout(droolsProperties.getConnectTimeout());
        }
        if (droolsProperties.getSocketTimeout() != null) {
            requestFactory.setReadTimeout(droolsProperties.getSocketTimeout());
        }
        return new RestTemplate(requestFactory);
    }

}
