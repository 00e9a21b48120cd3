package com.evletix.fsc.test;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 测试用的宿主应用，按宿主的方式加载本框架的自动配置；com.evletix.sg.tpsgi.demo为调用方系统的业务服务
 */
@SpringBootApplication(scanBasePackages = {"com.evletix.fsc.test", "com.evletix.sg.tpsgi.demo"})
public class TestApplication {

}
