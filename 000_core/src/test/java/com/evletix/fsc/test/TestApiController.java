/*
 * Servlet-only controller that takes its mappings and resource annotations from TestApi; ping
 * always answers with a fixed string.
 */
package com.evletix.fsc.test;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class TestApiController implements TestApi {

    @Override
    public String ping() {
        return "pong";
    }
}
