/*
 * Holds one LogAuditRequestVo per thread behind a static getter and setter; get returns null on a
 * thread that never called set.
 */
package com.evletix.fsc.common.filter;

public class AopThreadLocal {

    private static ThreadLocal<LogAuditRequestVo> threadLocalRequest = new ThreadLocal<>();

    public static LogAuditRequestVo getThreadLocalRequest() {
        return threadLocalRequest.get();
    }

    public static void setThreadLocalRequest(LogAuditRequestVo reqModel) {
        threadLocalRequest.set(reqModel);
    }

}
