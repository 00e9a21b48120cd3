/*
 * Adapts a plain Map into a JEXL variable context, so script reads and writes go straight to that
 * map. A null map is replaced by a new empty HashMap.
 */
package com.evletix.fsc.core.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlContext;

/**
 * 以Map为变量来源的Jexl上下文
 */
public class JexlMap implements JexlContext {

    private final Map<String, Object> map;

    public JexlMap(Map<String, Object> map) {
        this.map = map == null ? new HashMap<>() : map;
    }

    @Override
    public Object get(String name) {
        return map.get(name);
    }

    @Override
    public void set(String name, Object value) {
        map.put(name, value);
    }

    @Override
    public boolean has(String name) {
        // Uses containsKey, so a key mapped to null still counts as defined.
        return map.containsKey(name);
    }
}
