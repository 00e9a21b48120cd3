/*
 * Wraps Spring BeanUtils property copying so that each failure is logged before it reaches the
 * caller.
 */
package com.evletix.fsc.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.FatalBeanException;

public class Beans {

    private static Logger LOG = LoggerFactory.getLogger(Beans.class);

    public static void copyProperties(Object from, Object to) {
        try {
            // BeanUtils.copyProperties throws only unchecked exceptions, so the rethrow below
            // needs no throws clause.
            BeanUtils.copyProperties(from, to);
        } catch (Exception e) {
            LOG.error(e.getLocalizedMessage(), e);
            throw e;
        }
    }


    /**
     * toClass needs an accessible no-argument constructor; any failure is logged and wrapped in
     * FatalBeanException, so null is never returned.
     */
    public static <PO, VO> VO convert(PO from, Class<VO> toClass) {
        VO to = null;
        try {
            to = toClass.getDeclaredConstructor().newInstance();
            BeanUtils.copyProperties(from, to);
        } catch (Exception e) {
            LOG.error(e.getLocalizedMessage(), e);
            throw new FatalBeanException(e.getLocalizedMessage(), e);
        }
        return to;
    }
}
