/*
 * Lombok bean holding a user's code and name.
 */
package com.evletix.sg.tpsgi.system.sysuser.vo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 调用方系统的用户
 */
@Getter
@Setter
public class SysUserVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userCode;
    private String userName;
}
