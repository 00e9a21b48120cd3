/*
 * Lombok bean for one node of the API resource tree. It holds an id and parent id, name,
 * application, URL and path fields, and Short-coded type and status flags. It also holds a level
 * and a version.
 */
package com.evletix.fsc.common.base;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * API资源树节点
 */
@Getter
@Setter
public class BaseApiResource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String pId;
    private String name;
    private String appName;
    private String url;
    private String resPath;
    private String description;
    private Short resType;
    private Short isLeaf;
    private Short isExpanded;
    private Short valid;
    private Short status;
    private Short hidden;
    private Integer nodeLevel;
    private Integer version;

    /**
     * Hand-written as getpId so the bean property stays pId; Lombok would emit getPId, whose
     * property name would be PId.
     */
    public String getpId() {
        return pId;
    }

    public void setpId(String pId) {
        this.pId = pId;
    }
}
