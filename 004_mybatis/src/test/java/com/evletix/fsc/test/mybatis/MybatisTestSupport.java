/*
 * Binds a mock GET request for the given URI to the current thread, with userCode in its session,
 * so code that reads the request context sees that user; callers reset RequestContextHolder
 * afterwards.
 */
package com.evletix.fsc.test.mybatis;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 把带Session用户的请求绑定到当前线程
 */
public final class MybatisTestSupport {

    private MybatisTestSupport() {
    }

    public static void asUser(String userCode, String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.getSession().setAttribute("userCode", userCode);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }
}
