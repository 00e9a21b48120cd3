/*
 * Result of a paged query: the current slice, the Pageable that produced it and the total match
 * count. Iterating a Page walks only the slice.
 */
package com.evletix.fsc.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 分页查询结果
 */
public class Page<T> implements Iterable<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> content = new ArrayList<>();

    private Pageable pageable;

    private long total;

    public Page() {
    }

    public Page(List<T> content, Pageable pageable, long total) {
        // A null list keeps the empty default, so getContent and iteration never see null.
        if (content != null) {
            this.content = content;
        }
        this.pageable = pageable;
        this.total = total;
    }

    public List<T> getContent() {
        return content;
    }

    public Pageable getPageable() {
        return pageable;
    }

    public long getTotal() {
        return total;
    }

    /**
     * 页大小，没有分页参数时为当前页记录数
     */
    public int getSize() {
        // For example, three rows with no Pageable give size 3, while a pageSize of 10 gives 10
        // even on a short last page.
        return pageable == null ? content.size() : pageable.getPageSize();
    }

    @Override
    public Iterator<T> iterator() {
        return content.iterator();
    }
}
