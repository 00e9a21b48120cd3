package com.evletix.fsc.test;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 测试用的宿主应用，按宿主的方式加载本框架的自动配置
 */
@SpringBootApplication
public class TestApplication {

}
