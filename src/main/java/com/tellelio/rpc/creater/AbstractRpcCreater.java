package com.tellelio.rpc.creater;

import com.tellelio.rpc.common.Constants;
import com.tellelio.rpc.util.StringUtil;
import com.taobao.hsf.model.metadata.MethodSpecial;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Shared parsing for the creaters: the element's attributes and nested config pairs as properties,
 * the bean id, and HSF's method specials and async call entries.
 */
public abstract class AbstractRpcCreater implements RpcCreater {

    /**
     * Every attribute of the element under its own name, then each nested config key=value, so a
     * nested config replaces an attribute of the same name.
     */
    protected Properties elementToProperties(List<Element> innerBeans, Element element) {
        Properties prop = new Properties();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            prop.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        if (innerBeans != null) {
            for (Element inner : innerBeans) {
                prop.setProperty(inner.getAttribute("key"), inner.getAttribute("value"));
            }
        }
        return prop;
    }

    /**
     * The given id when it has text, else a generated name that the registry does not hold yet.
     */
    protected String getId(ParserContext parserContext, String id) {
        if (StringUtil.hasText(id)) {
            return id;
        }
        BeanDefinitionRegistry registry = parserContext.getRegistry();
        String prefix = getClass().getName() + BeanDefinitionReaderUtils.GENERATED_BEAN_NAME_SEPARATOR;
        int counter = 0;
        while (registry.isBeanNameInUse(prefix + counter)) {
            counter++;
        }
        return prefix + counter;
    }

    /**
     * One MethodSpecial per key methodSpecial@method, its value the client timeout in ms.
     */
    protected List<MethodSpecial> getMethodSpecialArray(Properties prop) {
        List<MethodSpecial> mSpecials = new ArrayList<MethodSpecial>();
        for (String key : prop.stringPropertyNames()) {
            if (key.startsWith(Constants.PRE_TAG_METHODSPECIALS)) {
                MethodSpecial mSpecial = new MethodSpecial();
                mSpecial.setMethodName(key.substring(Constants.PRE_TAG_METHODSPECIALS.length()));
                mSpecial.setClientTimeout(Long.parseLong(prop.getProperty(key).trim()));
                mSpecials.add(mSpecial);
            }
        }
        return mSpecials;
    }

    /**
     * HSF's entry "name:method;type:value" per key asyncallMethods@method.
     */
    protected List<String> getAsyncallMethodsArray(Properties prop) {
        List<String> asyncallMethods = new ArrayList<String>();
        for (String key : prop.stringPropertyNames()) {
            if (key.startsWith(Constants.PRE_TAG_ASYNCALLMETHODS)) {
                asyncallMethods.add("name:" + key.substring(Constants.PRE_TAG_ASYNCALLMETHODS.length()) + ";type:"
                    + prop.getProperty(key));
            }
        }
        return asyncallMethods;
    }
}
