package com.evletix.fsc.test.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.evletix.fsc.security.config.FastJsonConverterConfig;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.http.MediaType;
import org.springframework.mock.http.MockHttpOutputMessage;

/**
 * Spring Boot 3.5 reads spring.http.converters.preferred-json-mapper first and only then this library's
 * spring.mvc name, as an enum without "fastjson"; on this test class path the gateway's properties migrator copies
 * the spring.mvc value onto the spring.http name, so the config is run here on its own.
 */
class FastJsonConverterConfigTest {

    private static final TimeZone ORIGINAL = TimeZone.getDefault();

    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(FastJsonConverterConfig.class));

    @AfterEach
    void restoreTimeZone() {
        TimeZone.setDefault(ORIGINAL);
    }

    @Test
    void converterWritesDatesWithTheConfiguredFormatAndTimeZone() {
        runner.withPropertyValues("spring.mvc.converters.preferred-json-mapper=fastjson",
                "spring.fastjson.dateFormat=yyyy/MM/dd HH:mm", "spring.fastjson.timeZone=GMT+8").run(context -> {
            FastJsonHttpMessageConverter converter = context.getBean(FastJsonHttpMessageConverter.class);
            MockHttpOutputMessage message = new MockHttpOutputMessage();
            converter.write(Map.of("date", new Date(0)), MediaType.APPLICATION_JSON, message);
            assertThat(message.getBodyAsString()).matches("\\{\"date\":\"1970/01/01 \\d\\d:00\"}");
            assertThat(TimeZone.getDefault().getID()).isEqualTo("GMT+08:00");
            assertThat(converter.getSupportedMediaTypes()).contains(MediaType.APPLICATION_JSON);
        });
        runner.run(context -> assertThat(context).doesNotHaveBean(FastJsonHttpMessageConverter.class));
    }
}
