/*
 * Builds Feign client consumer bean definitions from XML service declarations and registers them
 * under the element's id plus an alias. createConsumer first resolves url, path and name through
 * the injected Environment and validates them. setConsumerProperty then copies the remaining
 * whitelisted keys and converts flags and class names. The injected environment is the only shared
 * state, and it is read only by resolve; without it, placeholders stay literal. A failure inside
 * the try block is logged, and the method then returns null.
 */
package com.tellelio.rpc.creater.impl;

import com.tellelio.rpc.creater.AbstractRpcCreater;
import com.tellelio.rpc.util.StringUtil;
import com.taobao.hsf.model.metadata.MethodSpecial;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.cloud.netflix.feign.IfpFeignClientFactoryBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class SpringCloudCreater extends AbstractRpcCreater implements EnvironmentAware {

    private static final Logger mLogger = LogManager.getLogger(SpringCloudCreater.class);

    private static final String PROVIDERNAME = "";

    /**
     * Keys copied raw by setConsumerProperty when present and not already set; several are then
     * replaced with typed values.
     */
    private static final String CONSUMERNAME = "value|serviceId|name|qualifier|url|decode404"
        + "|configuration|fallback|fallbackFactory|path|primary";

    private static final String SPLIT_STR = "\\|";

    @Autowired
    private Environment environment;

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public void createDiscovery(final ParserContext parserContext) {
    }

    @Override
    public BeanDefinition createProducer(ParserContext parserContext, Element element, List<Element> innerBeans) {

        return null;
    }

    @Override
    @SuppressWarnings({"unchecked",})
    public BeanDefinition createConsumer(ParserContext parserContext, Element element, List<Element> innerBeans) {

        createDiscovery(parserContext);

        Properties prop = elementToProperties(innerBeans, element);
        mLogger.info("SpringCloud consumer {} initialize....", prop.getProperty("interface"));
        BeanDefinition beanDef = null;
        try {
            mLogger.debug("SpringCloudConsumer {} setting properties....", prop.getProperty("interface"));

            BeanDefinitionBuilder definition = BeanDefinitionBuilder.genericBeanDefinition(IfpFeignClientFactoryBean.class);
            definition.addPropertyValue("url", getUrl(prop));
            definition.addPropertyValue("path", getPath(prop));
            String name = getName(prop);
            definition.addPropertyValue("name", name);
            // By-type autowiring lets the container fill any other settable properties of the
            // factory bean from beans of matching type.
            definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
            // Default alias appends "FeignClient" to the name, so "orders" gives
            // "ordersFeignClient"; a qualifier with text replaces it.
            String alias = name + "FeignClient";
            AbstractBeanDefinition beanDefinition = definition.getBeanDefinition();

            // This runs after url, path and name are set and keeps their resolved values; only
            // group, when given, replaces name with its resolved value.
            setConsumerProperty(beanDefinition, prop);

            // Marks the definition itself as the preferred autowire candidate; a missing key
            // parses as false, and "TRUE" counts as true because parsing ignores case.
            boolean primary = Boolean.parseBoolean((String)prop.get("primary"));
            beanDefinition.setPrimary(primary);

            String qualifier = getQualifier(prop);
            if (StringUtils.hasText(qualifier)) {
                alias = qualifier;
            }

            String id = this.getId(parserContext, element.getAttribute("id"));
            // The holder carries both the id and the alias, so the registry records the alias
            // together with the definition.
            BeanDefinitionHolder holder = new BeanComponentDefinition(beanDefinition, id, new String[] {alias});

            BeanDefinitionReaderUtils.registerBeanDefinition(holder, parserContext.getRegistry());
            beanDef = beanDefinition;
        } catch (Exception e) {
            mLogger.error("SpringCloud consumer {} setting properties....", prop.getProperty("interface"), e);
        }
        return beanDef;
    }

    String getName(Properties attributes) {
        String name = (String)attributes.get("serviceId");
        if (!StringUtils.hasText(name)) {
            name = (String)attributes.get("name");
        }
        if (!StringUtils.hasText(name)) {
            name = (String)attributes.get("value");
        }
        if (!StringUtils.hasText(name)) {
            name = (String)attributes.get("group");
        }
        name = resolve(name);
        if (!StringUtils.hasText(name)) {
            return "";
        }

        String host = null;
        try {
            String url;
            if (!name.startsWith("http://") && !name.startsWith("https://")) {
                url = "http://" + name;
            } else {
                url = name;
            }
            host = new URI(url).getHost();

        } catch (URISyntaxException e) {
        }
        // The empty catch above leaves host null on a syntax error, so this single check reports
        // both unparsable names and names without a host.
        Assert.state(host != null, "Service id not legal hostname (" + name + ")");
        return name;
    }

    private String getUrl(Properties attributes) {
        String url = resolve((String)attributes.get("url"));
        if (StringUtils.hasText(url) && !(url.startsWith("#{") && url.contains("}"))) {
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            try {
                new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(url + " is malformed", e);
            }
        }
        return url;
    }

    /**
     * Normalises to a leading slash and no trailing slash: " api/v1/ " becomes "/api/v1". A blank
     * value gives "/", while an explicit "/" ends up as "" because its only slash is removed.
     */
    private String getPath(Properties attributes) {
        String path = resolve((String)attributes.get("path"));
        if (StringUtils.hasText(path)) {
            path = path.trim();
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
        } else {
            path = "/";
        }
        return path;
    }

    /**
     * Environment.resolvePlaceholders substitutes known ${...} placeholders and leaves
     * unresolvable ones as written; blank or null input is returned unchanged.
     */
    private String resolve(String value) {
        if (StringUtils.hasText(value) && null != environment) {
            return environment.resolvePlaceholders(value);
        }
        return value;
    }

    /**
     * Returns null both for a missing properties object and for a qualifier that is absent or
     * blank, so callers need only one text check.
     */
    private String getQualifier(Properties client) {
        if (client == null) {
            return null;
        }
        String qualifier = (String)client.get("qualifier");
        if (StringUtils.hasText(qualifier)) {
            return qualifier;
        }
        return null;
    }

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

        if (StringUtil.hasText(clientTimeout)) {
            beanDef.getPropertyValues().addPropertyValue("clientTimeout", Integer.parseInt(clientTimeout));
        } else {
            beanDef.getPropertyValues().addPropertyValue("clientTimeout", 3000);
        }
        beanDef.getPropertyValues().addPropertyValue("enableTXC", "true".equals(prop.getProperty("enableTXC", "false")));
        beanDef.getPropertyValues().addPropertyValue("target", new RuntimeBeanReference(target));
        beanDef.getPropertyValues().addPropertyValue("serviceInterface", prop.getProperty("interface"));

        List<MethodSpecial> mSpecials = getMethodSpecialArray(prop);
        if (mSpecials.size() > 0) {
            beanDef.getPropertyValues().addPropertyValue("methodSpecials", mSpecials.toArray());
        }
    }

    @SuppressWarnings({"unchecked",})
    private void setConsumerProperty(BeanDefinition beanDef, Properties prop) {

        StringTokenizer tokenizer = new StringTokenizer(CONSUMERNAME, SPLIT_STR);
        while (tokenizer.hasMoreElements()) {
            String key = tokenizer.nextToken();
            // The contains check keeps the url, path and name already set by createConsumer; other
            // keys arrive as raw strings, and the typed values added below replace them.
            if (prop.get(key) != null && !beanDef.getPropertyValues().contains(key)) {
                beanDef.getPropertyValues().addPropertyValue(key, prop.get(key));
            }
        }
        beanDef.getPropertyValues().addPropertyValue("type", prop.getProperty("interface"));
        String group = prop.getProperty("group");
        // A group with text replaces the name already set, after placeholder resolution, whatever
        // serviceId, name or value held.
        if (StringUtil.hasText(group)) {
            beanDef.getPropertyValues().addPropertyValue("name", resolve(group));
        }
        String decode404 = prop.getProperty("decode404");
        if (StringUtil.hasText(decode404)) {
            beanDef.getPropertyValues().addPropertyValue("decode404", Boolean.parseBoolean(decode404));
        }
        String primary = prop.getProperty("primary");
        if (StringUtil.hasText(primary)) {
            beanDef.getPropertyValues().addPropertyValue("primary", Boolean.parseBoolean(primary));
        }

        String configurations = prop.getProperty("configuration");
        if (StringUtil.hasText(configurations)) {
            try {
                // Comma-separated class names are not trimmed, so spaces after commas make the
                // lookup fail. If any one class cannot be loaded, the whole array is skipped and
                // the raw string copied earlier remains.
                String[] configuration = configurations.split(",");
                Class<?>[] cfgs = new Class<?>[configuration.length];
                for (int i = 0; i < configuration.length; i++) {
                    cfgs[i] = Class.forName(configuration[i]);
                }
                beanDef.getPropertyValues().addPropertyValue("configuration", cfgs);
            } catch (ClassNotFoundException e) {
                mLogger.error("SpringCloud consumer setting configuration....", e);
            }

        }

        String fallback = prop.getProperty("fallback");
        if (StringUtil.hasText(fallback)) {
            try {
                // The fallback class must be loadable at parse time; otherwise the error is logged
                // and the raw string stays as the property value.
                beanDef.getPropertyValues().addPropertyValue("fallback", Class.forName(fallback));
            } catch (ClassNotFoundException e) {
                mLogger.error("SpringCloud consumer setting fallback....", e);
            }
        }
        String fallbackFactory = prop.getProperty("fallbackFactory");
        if (StringUtil.hasText(fallbackFactory)) {
            try {
                // Handled like fallback: the class is loaded now, and a failure only logs and
                // keeps the raw string.
                beanDef.getPropertyValues().addPropertyValue("fallbackFactory", Class.forName(fallbackFactory));
            } catch (ClassNotFoundException e) {
                mLogger.error("SpringCloud consumer setting fallbackFactory....", e);
            }
        }
    }

}
