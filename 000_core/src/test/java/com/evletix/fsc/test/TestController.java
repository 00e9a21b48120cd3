/*
 * Servlet host endpoints for the tests: a session round trip, a plain mapped method, one that
 * always throws, and a POST echo marked hidden in its resource mapping. It is loaded only in a
 * servlet web application; in a reactive application TestRoutes serves /test/session and
 * /test/hello instead.
 */
package com.evletix.fsc.test;

import com.evletix.fsc.core.annotation.TpResourceMapping;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Date;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试宿主的Servlet接口
 */
@RestController
@TpResourceMapping(value = "/test", resourceId = "01", resourceName = "Test")
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class TestController {

    @GetMapping("/test/session")
    public Map<String, Object> session(HttpServletRequest request, @RequestParam(required = false) String userCode) {
        // getSession() creates a session when none exists, so every call gets an id.
        HttpSession session = request.getSession();
        // Without userCode the stored value is left alone, so a later call reads what an earlier
        // call stored.
        if (userCode != null) {
            session.setAttribute("userCode", userCode);
        }
        // String.valueOf turns a missing attribute into the text null, because Map.of rejects null
        // values.
        return Map.of("id", session.getId(), "userCode", String.valueOf(session.getAttribute("userCode")));
    }

    @GetMapping("/test/hello")
    @TpResourceMapping(value = "/hello", resourceId = "01", resourceName = "Hello")
    public String hello() {
        return "hello";
    }

    @GetMapping("/test/fail")
    public String fail() {
        // Always throws, which gives the tests an unhandled exception to observe.
        throw new IllegalStateException("boom");
    }

    @PostMapping("/test/echo")
    @TpResourceMapping(value = "/echo", resourceId = "02", resourceName = "Echo", hidden = true, description = "echoes the body")
    public Map<String, Object> echo(@RequestBody Map<String, Object> body) {
        // new Date(0) is the epoch, a fixed value for checking how dates are written out.
        return Map.of("body", body, "date", new Date(0));
    }
}
