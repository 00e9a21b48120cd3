/*
 * Declares the ping endpoint on an interface, so resource mapping annotations are read from the
 * interface and not from the implementing controller.
 */
package com.evletix.fsc.test;

import com.evletix.fsc.core.annotation.TpResourceMapping;

import org.springframework.web.bind.annotation.GetMapping;

/**
 * 测试宿主的接口，资源注解在接口上
 */
@TpResourceMapping(value = "/api", resourceId = "02", resourceName = "Api")
public interface TestApi {

    @GetMapping("/api/ping")
    @TpResourceMapping(value = "/ping", resourceId = "01", resourceName = "Ping")
    String ping();
}
