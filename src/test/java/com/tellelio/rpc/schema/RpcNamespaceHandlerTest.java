/*
 * Tests the rpc namespace by reading XML into a bare bean factory and inspecting the class and
 * property values of each registered definition, and in some cases by starting a full application
 * context. One parse helper reads a classpath file, and the other wraps element text in a beans
 * root that declares the rpc schema, so each test states only its rpc elements.
 */
package com.tellelio.rpc.schema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellelio.rpc.bean.RpcConfig;
import com.taobao.hsf.app.spring.util.HSFSpringConsumerBean;
import com.taobao.hsf.app.spring.util.HSFSpringProviderBean;
import com.taobao.hsf.model.metadata.MethodSpecial;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.cloud.netflix.feign.IfpFeignClientFactoryBean;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Reads the README's example file, and small XML files of the same form, as Spring reads a user's.
 */
public class RpcNamespaceHandlerTest {

	private static final String GREETER = "com.tellelio.rpc.example.Greeter";

	/**
	 * Only reads definitions into a fresh factory and instantiates no bean, so property values
	 * appear exactly as the parser set them.
	 */
	private static DefaultListableBeanFactory parse(Resource resource) {
		DefaultListableBeanFactory registry = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(registry).loadBeanDefinitions(resource);
		return registry;
	}

	/**
	 * Maps the rpc prefix to its schema location so Spring hands the elements to the rpc handler;
	 * getBytes uses the platform charset, so the element text should stay ASCII.
	 */
	private static DefaultListableBeanFactory parse(String elements) {
		return parse(new ByteArrayResource(("<beans xmlns='http://www.springframework.org/schema/beans'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:rpc='http://www.tellelio.com/schema/rpc'"
				+ " xsi:schemaLocation='http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans.xsd"
				+ " http://www.tellelio.com/schema/rpc http://www.tellelio.com/schema/rpc/rpc.xsd'>" + elements
				+ "</beans>").getBytes()));
	}

	/**
	 * Parses example.xml afresh on every call, checks the definition's class and that it is not
	 * lazy, and returns its property values.
	 */
	private static MutablePropertyValues example(String id, Class<?> beanClass) {
		BeanDefinition definition = parse(new ClassPathResource("example.xml")).getBeanDefinition(id);
		assertEquals(beanClass.getName(), definition.getBeanClassName());
		assertFalse(definition.isLazyInit());
		return definition.getPropertyValues();
	}

	/**
	 * Treats methodSpecials as an Object[] and checks only its first MethodSpecial: it must target
	 * greet with the given timeout in ms.
	 */
	private static void assertMethodSpecial(Object value, long clientTimeout) {
		MethodSpecial special = (MethodSpecial) ((Object[]) value)[0];
		assertEquals("greet", special.getMethodName());
		assertEquals(clientTimeout, special.getClientTimeout());
	}

	@Test
	public void providerRegistersHsfProviderBean() {
		MutablePropertyValues values = example("greeterProvider", HSFSpringProviderBean.class);
		assertEquals("1.0.0", values.get("version"));
		assertEquals("demo", values.get("group"));
		// The value is an Integer, and enableTXC below a Boolean, so the parser converts these
		// attributes before storing them.
		assertEquals(5000, values.get("clientTimeout"));
		assertEquals(true, values.get("enableTXC"));
		// target holds a reference by bean name, which is resolved only when the bean is created.
		assertEquals("greeterImpl", ((RuntimeBeanReference) values.get("target")).getBeanName());
		assertEquals(GREETER, values.get("serviceInterface"));
		assertMethodSpecial(values.get("methodSpecials"), 1500);

		// A full context also instantiates the provider bean from the same file.
		GenericXmlApplicationContext context = new GenericXmlApplicationContext("example.xml");
		assertTrue(context.getBean("greeterProvider") instanceof HSFSpringProviderBean);
		context.close();
	}

	@Test
	public void providerTimeoutDefaultsAndTxcNeedsExactTrue() {
		// A blank clientTimeout falls back to 3000, and enableTXC='TRUE' leaves TXC off, because
		// only the exact text true enables it.
		MutablePropertyValues values = parse("<bean id='impl' class='java.lang.Object'/>"
				+ "<rpc:provider id='p' interface='" + GREETER + "' ref='impl' clientTimeout=' ' enableTXC='TRUE'/>")
				.getBeanDefinition("p").getPropertyValues();
		assertEquals(3000, values.get("clientTimeout"));
		assertEquals(false, values.get("enableTXC"));
		// With no methodSpecial keys the property is left out rather than set to an empty array.
		assertFalse(values.contains("methodSpecials"));
	}

	@Test
	public void consumerRegistersHsfConsumerBean() {
		MutablePropertyValues values = example("greeterConsumer", HSFSpringConsumerBean.class);
		assertEquals(GREETER, values.get("interfaceName"));
		assertEquals(3000, values.get("clientTimeout"));
		// asyncallMethods is a List of HSF entries of the form name:method;type:value, here a
		// single entry for greet of type future.
		assertEquals(Collections.singletonList("name:greet;type:future"), values.get("asyncallMethods"));
		assertMethodSpecial(values.get("methodSpecials"), 800);
	}

	@Test
	public void springCloudConsumerRegistersFeignClientFactoryBean() {
		DefaultListableBeanFactory registry = parse(new ClassPathResource("example.xml"));
		MutablePropertyValues values = registry.getBeanDefinition("greeterClient").getPropertyValues();
		assertEquals(IfpFeignClientFactoryBean.class.getName(),
				registry.getBeanDefinition("greeterClient").getBeanClassName());
		assertEquals("http://localhost:8080", values.get("url"));
		assertEquals("/api", values.get("path"));
		assertEquals("greeter", values.get("name"));
		assertEquals(GREETER, values.get("type"));
		// The client definition is also reachable under the alias greeterFeignClient.
		assertEquals(Arrays.asList("greeterFeignClient"), Arrays.asList(registry.getAliases("greeterClient")));

		// A provider of type SpringCloudCreater is accepted without error but registers no
		// definition.
		assertEquals(0, parse("<rpc:provider id='p' type='SpringCloudCreater' interface='" + GREETER + "'/>")
				.getBeanDefinitionCount());
	}

	@Test
	public void configRegistersRpcConfigWithItsRef() {
		// This needs a full context: ref must resolve to the greeterImpl instance, and assertSame
		// compares by identity.
		GenericXmlApplicationContext context = new GenericXmlApplicationContext("example.xml");
		RpcConfig config = context.getBean("registryConfig", RpcConfig.class);
		assertEquals("registry", config.getKey());
		assertEquals("2", config.getRetries());
		assertSame(context.getBean("greeterImpl"), config.getRef());
		context.close();
	}

	@Test
	public void unknownTypeIsReportedAgainstTheElement() {
		try {
			// Parsing must throw a BeanDefinitionParsingException that names RpcProviderParser;
			// fail() throws an AssertionError, which this catch does not take, so the test fails
			// if no exception is thrown.
			parse("<rpc:provider id='p' type='NoSuchCreater'/>");
			fail();
		} catch (BeanDefinitionParsingException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("RpcProviderParser can not be create"));
		}
	}

	@Test
	public void invalidDeclarationsRegisterNothing() {
		// Each rpc element is invalid in one way: a non-numeric provider timeout, a provider
		// without ref, a non-numeric methodSpecial timeout, a Feign name with an underscore, and a
		// url with the scheme greeter.
		DefaultListableBeanFactory registry = parse("<bean id='impl' class='java.lang.Object'/>"
				+ "<rpc:provider id='badTimeout' interface='" + GREETER + "' ref='impl' clientTimeout='soon'/>"
				+ "<rpc:provider id='noRef' interface='" + GREETER + "'/>"
				+ "<rpc:consumer id='badTimeoutSpecial' interface='" + GREETER + "'>"
				+ "<rpc:config key='methodSpecial@greet' value='soon'/></rpc:consumer>"
				+ "<rpc:consumer id='badName' type='SpringCloudCreater' interface='" + GREETER + "' name='greeter_svc'/>"
				+ "<rpc:consumer id='badUrl' type='SpringCloudCreater' interface='" + GREETER + "' name='greeter'"
				+ " url='greeter://x'/>");
		// Only the plain bean is registered, so every rpc element above was skipped without
		// failing the whole file.
		assertArrayEquals(new String[] {"impl"}, registry.getBeanDefinitionNames());
	}

	@Test
	public void consumersWithoutIdRegisterUnderNewNamesAndNestedConfigWins() {
		// The first consumer sets version both as an attribute and as a nested config;
		// elementToProperties applies nested pairs last, so 2 wins. Neither consumer has an id, so
		// getId generates a name for each.
		DefaultListableBeanFactory registry = parse("<rpc:consumer interface='" + GREETER + "' version='1'>"
				+ "<rpc:config key='version' value='2'/></rpc:consumer><rpc:consumer interface='" + GREETER + "'/>");
		// Both consumers are present because getId moves its counter past every name already in
		// use, so the two names end in 0 and 1.
		String[] names = registry.getBeanNamesForType(HSFSpringConsumerBean.class);
		assertEquals(2, names.length);
		// names[0] is the first consumer, since the factory lists names in registration order.
		assertEquals("2", registry.getBeanDefinition(names[0]).getPropertyValues().get("version"));
	}

}
