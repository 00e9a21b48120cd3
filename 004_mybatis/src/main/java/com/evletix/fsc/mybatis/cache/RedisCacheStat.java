/*
 * Mutable statistics for one cache over one period. It counts queries, hits, creates and deletes,
 * and derives the hit and query ratios from those counters on each read. Creates and deletes also
 * bump a shared update counter, which the query ratio weighs against queries.
 */
package com.evletix.fsc.mybatis.cache;

import java.util.Date;

/**
 * <p>Redis Cache Stat</p>
 */
public class RedisCacheStat {
    private String cacheId;
    private Date period;
    private String instance;

    private int createOpsCount;
    private int deleteOpsCount;
    private int updateOpsCount;

    private int queryOpsCount;
    private int hitCount;

    /**
     * These derived fields are only current after the matching getter or no-arg setter has
     * recomputed them.
     */
    private Double hitRatio;
    private Double queryRatio;

    public RedisCacheStat(String cacheId, Date period) {
        this.cacheId = cacheId;
        this.period = period;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public Date getPeriod() {
        return period;
    }

    public void setPeriod(Date period) {
        this.period = period;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public int getCreateOpsCount() {
        return createOpsCount;
    }

    public void setCreateOpsCount(int createOpsCount) {
        this.createOpsCount = createOpsCount;
    }

    public int getDeleteOpsCount() {
        return deleteOpsCount;
    }

    public void setDeleteOpsCount(int deleteOpsCount) {
        this.deleteOpsCount = deleteOpsCount;
    }

    public int getQueryOpsCount() {
        return queryOpsCount;
    }

    public void setQueryOpsCount(int queryOpsCount) {
        this.queryOpsCount = queryOpsCount;
    }

    public int getHitCount() {
        return hitCount;
    }

    public void setHitCount(int hitCount) {
        this.hitCount = hitCount;
    }

    public Double getHitRatio() {
        // Recomputed on every read, so the value tracks the counters.
        setHitRatio();
        return hitRatio;
    }

    public void setHitRatio() {
        // Hits divided by queries: 40 hits in 100 queries gives 0.4. With no queries yet, the
        // ratio is 1.0.
        this.hitRatio = queryOpsCount > 0 ? hitCount / (queryOpsCount * 1.0) : 1.0D;
    }

    public Double getQueryRatio() {
        setQueryRatio();
        return queryRatio;
    }

    public void setQueryRatio() {
        // Queries divided by queries plus updates: 100 queries and 60 creates or deletes give
        // 100/160 = 0.625. With zero queries it is 1.0, whatever the update count.
        this.queryRatio = queryOpsCount > 0 ? queryOpsCount / ((updateOpsCount + queryOpsCount) * 1.0) : 1.0D;
    }

    public void incrQueryOpsCount() {
        this.queryOpsCount = this.queryOpsCount + 1;
    }

    public void incrHitCount() {
        this.hitCount = this.hitCount + 1;
    }

    public void incrDeleteOpsCount() {
        this.deleteOpsCount = this.deleteOpsCount + 1;
        // Deletes also count as updates, which lowers the query ratio.
        this.updateOpsCount = this.updateOpsCount + 1;
    }

    public void incrCreateOpsCount() {
        this.createOpsCount = this.createOpsCount + 1;
        this.updateOpsCount = this.updateOpsCount + 1;
    }

    public int getUpdateOpsCount() {
        return updateOpsCount;
    }
}
