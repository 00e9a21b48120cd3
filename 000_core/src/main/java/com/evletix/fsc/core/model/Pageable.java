/*
 * Paging request made of a zero-based page number, a page size, a flag for whether a total count
 * is wanted, and a Sort. The row offset is derived from the number and the size.
 */
package com.evletix.fsc.core.model;

import java.io.Serializable;

import org.springframework.data.domain.Sort;

/**
 * 分页参数，页码从0开始
 */
public class Pageable implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageNumber;

    private int pageSize;

    /**
     * 是否统计总数
     */
    private boolean count = true;

    private Sort sort = Sort.unsorted();

    public Pageable() {
    }

    public Pageable(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    public Pageable(int pageNumber, int pageSize, boolean count, Sort sort) {
        this(pageNumber, pageSize);
        this.count = count;
        // A null sort becomes unsorted, so getSort never returns null.
        this.sort = sort == null ? Sort.unsorted() : sort;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isCount() {
        return count;
    }

    public Sort getSort() {
        return sort;
    }

    /**
     * 当前页第一条记录的偏移量
     */
    public long getOffset() {
        // Casting to long before multiplying avoids int overflow on large pages; for example, page
        // 3 of size 50 gives offset 150.
        return (long) pageNumber * pageSize;
    }
}
