/*
 * Each time a ContextRefreshedEvent arrives, scans the beans annotated with Controller for
 * TpResourceMapping and builds a three-level resource tree: a root node taken from
 * CommonProperties, one node per controller and one node per annotated method. Nodes go into a map
 * keyed by id, so ids must be unique across the whole tree, and a duplicate aborts the scan with a
 * TpcloudException. Urls are built by prefixing the gateway url prefix. The finished map is
 * written to a Redis hash only when registration is enabled in CommonProperties.
 */
package com.evletix.fsc.common.listener;

import com.evletix.fsc.common.base.BaseApiResource;
import com.evletix.fsc.common.config.CommonProperties;
import com.evletix.fsc.core.annotation.TpResourceMapping;
import com.evletix.fsc.core.exception.TpcloudException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Controller;

/**
 * 容器刷新后扫描Controller上的TpResourceMapping注解，生成API资源树并写入Redis
 */
public class ApiResourceRegisterListener implements ApplicationListener<ContextRefreshedEvent> {    
	/**
	 * Uses the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * May be null; the Redis step at the end then writes nothing.
	 */
	private RedisTemplate<String, Object> redisTemplate;
	/**
	 * Not set by the constructor but fetched from the context in onApplicationEvent, so
	 * parseApiResource must only run after that lookup.
	 */
	private CommonProperties commonProperties;
	
	public ApiResourceRegisterListener(RedisTemplate<String, Object> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}
	
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
        ApplicationContext cxt = event.getApplicationContext();
        // Must run before parseApiResource, which reads the root id, name and url prefix from it.
        commonProperties = cxt.getBean(CommonProperties.class);
        //获取容器中所有含被Controller注解的实例
        Map<String, Object> beans = cxt.getBeansWithAnnotation(Controller.class); 
        parseApiResource(beans);
	}
	
	/**
	 * 解析所有含被Controller注解类下面的方法，并将解析后的资源数据存入Redis
	 * @param beans
	 */
	private void parseApiResource(Map<String, Object> beans) {
		// Stays null when no controller beans exist, and is also reset to null just before a
		// duplicate-id exception.
		Map<String, BaseApiResource> resourceMap = null;
		if(beans != null && !beans.isEmpty()) {
			resourceMap = new HashMap<String, BaseApiResource>();
			BaseApiResource app = new BaseApiResource();  //用一个根节点保留所有的资源信息
			// Only a null resourceRootId falls back to the application name.
			app.setId(commonProperties.getResourceRootId() == null ? commonProperties.getApplicationName() : commonProperties.getResourceRootId());
			app.setName(commonProperties.getResourceRootName());
			app.setAppName(commonProperties.getApplicationName());
			String appUrl = commonProperties.getUrlPrefixOnGateway();
			app.setUrl(StringUtils.isBlank(appUrl) ? appUrl : appUrl + "/**");
			app.setResType((short) 0);
			app.setIsLeaf((short) 1);
			app.setIsExpanded((short) 1);
			app.setNodeLevel(0);
			app.setValid((short) 1);
			app.setStatus((short) 0);
			app.setHidden((short) 0);
			app.setVersion(0);
			
			// The root is in the map before any controller, so a controller id equal to the root
			// id counts as a duplicate.
			resourceMap.put(app.getId(), app);
			
			//根节点资源是必须的，没有就终止扫描资源过程
			if(StringUtils.isBlank(app.getUrl())) {
				LOG.warn("Init Api Resource fail! app.common.UrlPrefixOnGateway can not be null!");
			} else {
				for (Map.Entry<String, Object> bean : beans.entrySet()) {
					Class<?> clazz = bean.getValue().getClass();
					TpResourceMapping mapping = null;
					// Falls back to the first directly implemented interface carrying the
					// annotation and switches clazz to it, so method annotations are then read
					// from that interface; interfaces of superclasses are not searched.
					if (!clazz.isAnnotationPresent(TpResourceMapping.class)) {  //如果不存在TpResourceMapping注解，则扫下面的接口类
				         Class<?>[] interfaceClazzs = clazz.getInterfaces();
				         for (Class<?> iClazz : interfaceClazzs) {
				            if (iClazz.isAnnotationPresent(TpResourceMapping.class)) {
				            	mapping = iClazz.getAnnotation(TpResourceMapping.class);
				            	clazz = iClazz;
				                break;
				            }
				         }
				    } else {
				    	mapping = clazz.getAnnotation(TpResourceMapping.class);
				    }
					if(mapping == null) {
						// A controller without the annotation is skipped with a warning rather
						// than failing the scan.
						LOG.warn("Skip Api Resource Parsing! No TpResourceMapping Annotation on controller interface. ResPath: {}", bean.getValue().getClass().getName());
						continue;
					}
					
					// The boolean result is ignored; a blank resourceId or resourceName throws and
					// stops the whole scan.
					checkTpResourceMapping(mapping, bean.getValue().getClass().getName());
					
					String controllerUrl = null;
					
					BaseApiResource controller = new BaseApiResource();
					// A two-character resourceId is taken as relative and appended to the root id,
					// e.g. root "sys" and "01" give "sys01"; any other length is used as the full
					// id.
					controller.setId(mapping.resourceId().length() == 2 ? (app.getId() + mapping.resourceId()) : mapping.resourceId());
					controller.setName(mapping.resourceName());
					controller.setpId(app.getId());
					controller.setResType((short) 0);
					// Only the first value element is used; with no value the url stays null and
					// the controller fails the check below.
					if(mapping.value().length > 0) {
						controllerUrl = appUrl + mapping.value()[0];
						controller.setUrl(controllerUrl + "/**");
					}
					controller.setResPath(bean.getValue().getClass().getName());
					controller.setAppName(commonProperties.getApplicationName());
					controller.setIsLeaf((short) 1);
					controller.setIsExpanded((short) 0);
					controller.setNodeLevel(1);
					controller.setValid((short) 1);
					controller.setStatus((short) 0);
					controller.setHidden((short) 0);
					controller.setVersion(0);
					
					if(StringUtils.isNotBlank(controller.getUrl())) {
						LOG.debug("Init Api Resource. Controller name: {}, id: {}, url: {}, class path: {}", 
								controller.getName(), controller.getId(), controller.getUrl(), controller.getResPath());
						
						// Clears and drops the map before throwing; the exception leaves
						// onApplicationEvent, so nothing from this scan reaches Redis.
						if(!resourceMap.containsKey(controller.getId())) {
							resourceMap.put(controller.getId(), controller);
						} else {
							resourceMap.clear();
							resourceMap = null;
							throw new TpcloudException(String.format("\u521d\u59cb\u5316API\u8d44\u6e90\u65f6\u51fa\u9519\uff0c\u5b58\u5728\u91cd\u590d\u7684\u8d44\u6e90\u7f16\u7801(resourceId: %s), \u8d44\u6e90\u8def\u5f84\uff1a%s", 
									controller.getId(), controller.getResPath()));
						}
						
						BaseApiResource resource = null;
						// getMethods returns public methods, inherited ones included; when clazz
						// is the interface, only the interface's method annotations count.
						Method[] methods = clazz.getMethods();
						for(Method m : methods) {
							if(m.isAnnotationPresent(TpResourceMapping.class)) {
								TpResourceMapping rm = m.getAnnotation(TpResourceMapping.class);
								checkTpResourceMapping(rm, controller.getResPath() + "." + m.getName());
								
								resource = new BaseApiResource();
								// Same two-character rule, now relative to the controller id:
								// "sys01" and "02" give "sys0102".
								resource.setId(rm.resourceId().length() == 2 ? (controller.getId() + rm.resourceId()) : rm.resourceId());
								resource.setpId(controller.getId());
								
								if(rm.value().length > 0) {
									resource.setUrl(controllerUrl + rm.value()[0]);
								}
								resource.setResType((short) 0);
								resource.setName(rm.resourceName());
								resource.setDescription(rm.description());
								resource.setResPath(controller.getResPath() + "." + m.getName());
								resource.setAppName(commonProperties.getApplicationName());
								resource.setIsLeaf((short) 0);
								resource.setIsExpanded((short) 0);
								resource.setNodeLevel(2);
								resource.setStatus((short) 0);
								resource.setValid((short) 1);
								resource.setVersion(0);
								// The annotation's boolean becomes 1 for hidden and 0 otherwise.
								resource.setHidden(rm.hidden() ? (short) 1 : (short) 0);
								
								//隐藏资源url也必填
								if(StringUtils.isNotBlank(resource.getUrl())) {
									LOG.debug("Init Api Resource. Method name: {}, id: {}, url: {}, hidden: {}", 
											resource.getName(), resource.getId(), resource.getUrl(),
											rm.hidden());
								} else {
									throw new TpcloudException(String.format("Init Api Resource fail! Value of TpResourceMapping can not be null! Method path: %s", resource.getResPath()));
								}
								
								if(!resourceMap.containsKey(resource.getId())) {
									resourceMap.put(resource.getId(), resource);
								} else {
									resourceMap.clear();
									resourceMap = null;
									throw new TpcloudException(String.format("\u521d\u59cb\u5316API\u8d44\u6e90\u65f6\u51fa\u9519\uff0c\u5b58\u5728\u91cd\u590d\u7684\u8d44\u6e90\u7f16\u7801(resourceId: %s), \u8d44\u6e90\u8def\u5f84\uff1a%s", 
											resource.getId(), resource.getResPath()));
								}
							}
						}
					} else {
						// One controller without a url aborts the scan for every controller.
						throw new TpcloudException(String.format("Init Api Resource fail! Url value of TpResourceMapping can not be null! Controller path: %s", controller.getResPath()));
					}
				}
			}
			
			// putAll only adds or overwrites fields of the hash keyed by resource id, so fields
			// from earlier runs with other ids stay in it.
			if(commonProperties.isEnableApiResourceRegister() && redisTemplate != null && resourceMap != null && !resourceMap.isEmpty()) {
				LOG.debug("Updete Api Resource List To Redis.");
				redisTemplate.opsForHash().putAll("tp_api_resource_hash", resourceMap);
			}
		} else {
			// Nothing is written to Redis in this case.
			LOG.error("Init Api Resource fail! No Bean was annotated by Controller!");
		}
	}
	
	/**
	 * 校验自定义注解中必填项
	 * @param mapping
	 * @param resPath
	 * @return 注解为空时返回false，必填项为空时抛出异常
	 */
	private boolean checkTpResourceMapping(TpResourceMapping mapping, String resPath) {
		// Both calls in this class pass a non-null mapping, so this branch is not reached from
		// them.
		if(mapping == null) {
			LOG.error("No TpResourceMapping Annotation on controller interface or Method. ResPath: {}", resPath);
			return false;
		}
		if(StringUtils.isBlank(mapping.resourceId())) {
			throw new TpcloudException("Parse TpResourceMapping Annotation fail! ResourceId can not be blank. ResPath: " + resPath);
		}
		if(StringUtils.isBlank(mapping.resourceName())) {
			throw new TpcloudException("Parse TpResourceMapping Annotation fail! ResourceName can not be blank. ResPath: " + resPath);
		}
		return true;
	}
}
