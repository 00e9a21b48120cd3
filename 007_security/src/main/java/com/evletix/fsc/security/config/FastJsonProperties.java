/*
 * Binds the spring.fastjson.* settings: a date pattern defaulting to "yyyy-MM-dd HH:mm:ss", and a
 * time zone and locale that stay null unless set.
 */
package com.evletix.fsc.security.config;

import java.util.Locale;
import java.util.TimeZone;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * FastJson消息转换器的配置项
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "spring.fastjson")
public class FastJsonProperties {

    private String dateFormat = "yyyy-MM-dd HH:mm:ss";

    private TimeZone timeZone;

    private Locale locale;
}
