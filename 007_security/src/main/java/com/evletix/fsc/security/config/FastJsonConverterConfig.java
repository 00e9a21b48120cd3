/*
 * Registers a fastjson HTTP message converter bean, but only when fastjson is on the classpath and
 * the preferred JSON mapper property is set to fastjson; a missing property leaves the
 * configuration off. The one bean method reads FastJsonProperties and may first change the
 * JVM-wide default time zone and locale. It then builds a UTF-8 converter that uses the configured
 * date format and handles JSON and +json media types.
 */
package com.evletix.fsc.security.config;

import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;

@Configuration
@ConditionalOnClass(FastJsonHttpMessageConverter.class)
@ConditionalOnProperty(name = FastJsonConverterConfig.PREFERRED_MAPPER_PROPERTY, havingValue = "fastjson", matchIfMissing = false)
@EnableConfigurationProperties(FastJsonProperties.class)
public class FastJsonConverterConfig {

    static final String PREFERRED_MAPPER_PROPERTY = "spring.mvc.converters.preferred-json-mapper";

    /**
     * The wildcard subtype also covers structured-syntax types such as application/vnd.api+json,
     * not only plain application/json.
     */
    private static final MediaType APPLICATION_PLUS_JSON = new MediaType("application", "*+json");

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private final FastJsonProperties fastJsonProperties;

    public FastJsonConverterConfig(FastJsonProperties fastJsonProperties) {
        this.fastJsonProperties = fastJsonProperties;
    }

    @Bean
    public FastJsonHttpMessageConverter fastjsonHttpMessageConverters() {
        LOG.debug("Init FastJsonConverterConfig FastJsonHttpMessageConverter.");
        // Both setDefault calls affect the whole JVM, not just this converter, and run once when
        // the bean is created; a null property leaves the current default unchanged.
        if (fastJsonProperties.getTimeZone() != null) {
            TimeZone.setDefault(fastJsonProperties.getTimeZone());
        }

        if (fastJsonProperties.getLocale() != null) {
            Locale.setDefault(fastJsonProperties.getLocale());
        }

        FastJsonHttpMessageConverter fastConverter = new FastJsonHttpMessageConverter();

        FastJsonConfig fastJsonConfig = new FastJsonConfig();
        fastJsonConfig.setCharset(StandardCharsets.UTF_8);
        fastJsonConfig.setDateFormat(fastJsonProperties.getDateFormat());
        fastConverter.setFastJsonConfig(fastJsonConfig);

        // Limiting the converter to these two types leaves every other content type to the
        // remaining converters.
        fastConverter.setSupportedMediaTypes(Arrays.asList(MediaType.APPLICATION_JSON, APPLICATION_PLUS_JSON));
        return fastConverter;
    }

}
