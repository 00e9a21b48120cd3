/*
 * Starts the test application by hand instead of through a test annotation, so its listener list
 * can be changed before run, then checks that the fastjson settings reach both the converter and
 * the JVM. Exactly one FastJsonHttpMessageConverter bean must exist, the default time zone of the
 * process must have become GMT+08:00, and the echo endpoint must write its date in the configured
 * pattern. The original default zone is kept and put back in finally, because the run changes it
 * for the whole JVM.
 */
package com.evletix.fsc.test.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.evletix.fsc.test.TestApplication;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * A servlet host as it runs without the gateway: the gateway's spring-boot-properties-migrator, which is on this
 * test class path only, would copy the spring.mvc value onto the spring.http name that Boot 3.5 binds to its enum.
 */
class FastJsonConverterConfigTest {

    @Test
    void controllerAnswersAreWrittenByFastJsonWithItsSettings() throws Exception {
        TimeZone original = TimeZone.getDefault();
        SpringApplication application = new SpringApplication(TestApplication.class);
        // Matching on the simple name needs no compile-time reference to the listener class, and
        // all other default listeners stay.
        application.setListeners(application.getListeners().stream().filter(l -> !l.getClass().getSimpleName().equals("PropertiesMigrationListener")).toList());
        // The spring.http value names jackson and the spring.mvc value names fastjson, so the
        // single converter asserted below shows which name is read. Port 0 lets the embedded
        // server take a free port.
        try (ConfigurableApplicationContext context = application.run("--spring.http.converters.preferred-json-mapper=jackson",
                "--spring.mvc.converters.preferred-json-mapper=fastjson", "--spring.fastjson.dateFormat=yyyy/MM/dd HH:mm",
                "--spring.fastjson.timeZone=GMT+8", "--server.port=0")) {
            assertThat(context.getBeansOfType(FastJsonHttpMessageConverter.class)).hasSize(1);
            assertThat(TimeZone.getDefault().getID()).isEqualTo("GMT+08:00");
            // The pattern fixes the date and the minutes but accepts any two-digit hour.
            MockMvcBuilders.webAppContextSetup((WebApplicationContext) context).build()
                    .perform(post("/test/echo").contentType("application/json").content("{\"a\":1}"))
                    .andExpect(jsonPath("$.date").value(org.hamcrest.Matchers.matchesPattern("1970/01/01 \\d\\d:00")));
        } finally {
            TimeZone.setDefault(original);
        }
    }
}
