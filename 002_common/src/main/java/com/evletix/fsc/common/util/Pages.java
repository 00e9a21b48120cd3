/*
 * Copies each item of a list or page into a new instance of a target class through Beans.convert;
 * a page keeps its pageable and total.
 */
package com.evletix.fsc.common.util;

import com.evletix.fsc.core.model.Page;

import java.util.ArrayList;
import java.util.List;

public class Pages {

    public static <S, T> Page<T> convert(Page<S> page, Class<T> toClass) {
        return new Page<>(convert(page.getContent(), toClass), page.getPageable(), page.getTotal());
    }

    public static <S, T> List<T> convert(List<S> list, Class<T> toClass) {
        List<T> result = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (list != null) {
            for (S item : list) {
                result.add(Beans.convert(item, toClass));
            }
        }
        return result;
    }
}
