/*
 * Turns XML service declarations into HSF provider and consumer bean definitions and registers
 * them in the parser's registry. Each create method merges the element and its inner beans into
 * one Properties object through elementToProperties. It then builds an eagerly initialised
 * RootBeanDefinition for the HSF Spring bean class and fills it through the matching set*Property
 * helper. Finally it registers the definition under the id from getId. Whitelisted keys are copied
 * unchanged, while the timeout, flags, bean references and method lists are converted first. Any
 * exception is logged and turns the result into null.
 */
package com.tellelio.rpc.creater.impl;

import com.tellelio.rpc.creater.AbstractRpcCreater;
import com.tellelio.rpc.util.StringUtil;
import com.taobao.hsf.app.spring.util.HSFSpringConsumerBean;
import com.taobao.hsf.app.spring.util.HSFSpringProviderBean;
import com.taobao.hsf.model.metadata.MethodSpecial;

import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class AliHsfCreater extends AbstractRpcCreater {

    private static final Logger mLogger = LogManager.getLogger(AliHsfCreater.class);

    /**
     * Pipe-separated list of provider keys copied as-is when present; keys outside this list reach
     * the bean only if a helper sets them explicitly.
     */
    private static final String PROVIDERNAME =
        "corePoolSize|delayedPublish|maxPoolSize|serializeType|serviceDesc|serviceGroup|group|version|serviceName|serviceVersion";

    /**
     * Pipe-separated list of consumer keys copied as-is when present; interface is also mapped
     * separately to interfaceName.
     */
    private static final String CONSUMERNAME =
        "group|version|interface|maxThreadPool|proxyStyle|maxWaitTimeForCsAddress|tenantID|envID|invokeType|generic|filter";

    /**
     * StringTokenizer treats this string as a set of delimiter characters, not a regex, so both
     * backslash and pipe split; the key lists contain no backslash, so they are split on pipes
     * only.
     */
    private static final String SPLIT_STR = "\\|";

    @Override
    public BeanDefinition createProducer(ParserContext parserContext, Element element, List<Element> innerBeans) {
        RootBeanDefinition beanDef = null;
        mLogger.info("aliRPC provider initialize....");
        try {
            mLogger.info("aliRpcProvider setting properties....");
            Properties prop = elementToProperties(innerBeans, element);
            beanDef = new RootBeanDefinition();
            beanDef.setBeanClass(HSFSpringProviderBean.class);
            // Non-lazy, so the container creates the provider at startup rather than on first
            // lookup.
            beanDef.setLazyInit(false);
            setProviderProperty(beanDef, prop);

            // Registration is the last step in the try block, so a failure during property setup
            // leaves nothing in the registry.
            String id = this.getId(parserContext, element.getAttribute("id"));
            BeanDefinitionHolder beanDefinitionHolder = new BeanDefinitionHolder(beanDef, id);
            BeanDefinitionReaderUtils.registerBeanDefinition(beanDefinitionHolder, parserContext.getRegistry());
        } catch (Exception e) {
            mLogger.error("aliRPC provider setting properties....", e);
            return null;
        }
        return beanDef;
    }

    @Override
    public BeanDefinition createConsumer(ParserContext parserContext, Element element, List<Element> innerBeans) {
        RootBeanDefinition beanDef = null;
        mLogger.info("aliRPC provider initialize....");
        try {
            mLogger.info("aliRpcConsumer setting properties....");
            Properties prop = elementToProperties(innerBeans, element);
            beanDef = new RootBeanDefinition();
            beanDef.setBeanClass(HSFSpringConsumerBean.class);
            beanDef.setLazyInit(false);

            setConsumerProperty(beanDef, prop);

            String id = this.getId(parserContext, element.getAttribute("id"));
            BeanDefinitionHolder beanDefinitionHolder = new BeanDefinitionHolder(beanDef, id);
            BeanDefinitionReaderUtils.registerBeanDefinition(beanDefinitionHolder, parserContext.getRegistry());

        } catch (Exception e) {
            mLogger.error("aliRPC consumer setting properties....", e);
            return null;
        }

        return beanDef;
    }

    /**
     * Copies whitelisted keys first, then adds the derived values: timeout, TXC flag, target bean,
     * interface and method specials.
     */
    private void setProviderProperty(RootBeanDefinition beanDef, Properties prop) {

        StringTokenizer tokenizer = new StringTokenizer(PROVIDERNAME, SPLIT_STR);
        while (tokenizer.hasMoreElements()) {
            String key = tokenizer.nextToken();
            if (prop.get(key) != null) {
                beanDef.getPropertyValues().addPropertyValue(key, prop.get(key));
            }
        }

        String clientTimeout = prop.getProperty("clientTimeout");
        String target = prop.getProperty("ref");

        // A value with text is parsed as an int, so "5000" gives 5000; absent or blank falls back
        // to 3000. Non-numeric text throws NumberFormatException, which createProducer turns into
        // a null result.
        if (StringUtil.hasText(clientTimeout)) {
            beanDef.getPropertyValues().addPropertyValue("clientTimeout", Integer.parseInt(clientTimeout));
        } else {
            beanDef.getPropertyValues().addPropertyValue("clientTimeout", 3000);
        }
        // Only the exact lowercase string "true" enables this; "TRUE", any other text or a missing
        // key gives false.
        beanDef.getPropertyValues().addPropertyValue("enableTXC", "true".equals(prop.getProperty("enableTXC", "false")));
        // The ref key names the implementing bean; wrapping it in a RuntimeBeanReference lets the
        // container resolve it when the provider is built.
        beanDef.getPropertyValues().addPropertyValue("target", new RuntimeBeanReference(target));
        // On the provider side the interface key becomes serviceInterface, whereas the consumer
        // maps it to interfaceName.
        beanDef.getPropertyValues().addPropertyValue("serviceInterface", prop.getProperty("interface"));

        List<MethodSpecial> mSpecials = getMethodSpecialArray(prop);
        // Set only when there is at least one entry, and passed as an Object array from toArray.
        if (mSpecials.size() > 0) {
            beanDef.getPropertyValues().addPropertyValue("methodSpecials", mSpecials.toArray());
        }
    }

    /**
     * Mirrors setProviderProperty with consumer keys: whitelist copy, timeout defaulting to 3000,
     * interfaceName, an optional callback bean, async-call methods and method specials.
     */
    private void setConsumerProperty(RootBeanDefinition beanDef, Properties prop) {

        StringTokenizer tokenizer = new StringTokenizer(CONSUMERNAME, SPLIT_STR);
        while (tokenizer.hasMoreElements()) {
            String key = tokenizer.nextToken();
            if (prop.get(key) != null) {
                beanDef.getPropertyValues().addPropertyValue(key, prop.get(key));
            }
        }

        String clientTimeout = prop.getProperty("clientTimeout");

        if (StringUtil.hasText(clientTimeout)) {
            beanDef.getPropertyValues().addPropertyValue("clientTimeout", Integer.parseInt(clientTimeout));
        } else {
            beanDef.getPropertyValues().addPropertyValue("clientTimeout", 3000);
        }

        beanDef.getPropertyValues().addPropertyValue("interfaceName", prop.getProperty("interface"));

        String callbackInvokerRef = prop.getProperty("callbackInvoker");

        // The callback reference is added only when named, so a consumer without one leaves the
        // property unset.
        if (StringUtil.hasText(callbackInvokerRef)) {
            beanDef.getPropertyValues().addPropertyValue("callbackInvoker", new RuntimeBeanReference(callbackInvokerRef));
        }

        List<String> asyncallMethods = getAsyncallMethodsArray(prop);
        if (asyncallMethods.size() > 0) {
            // Passed as a List, unlike methodSpecials, which is passed as an array.
            beanDef.getPropertyValues().addPropertyValue("asyncallMethods", asyncallMethods);
        }
        List<MethodSpecial> mSpecials = getMethodSpecialArray(prop);
        if (mSpecials.size() > 0) {
            beanDef.getPropertyValues().addPropertyValue("methodSpecials", mSpecials.toArray());
        }
    }
}
