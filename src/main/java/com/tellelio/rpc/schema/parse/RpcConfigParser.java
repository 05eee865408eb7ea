/*
 * Turns each config element into an RpcConfig bean definition. Key, value and retries are copied
 * as plain string property values, and ref becomes a reference to another bean that the container
 * resolves when it builds this one.
 */
package com.tellelio.rpc.schema.parse;

import com.tellelio.rpc.bean.RpcConfig;
import com.tellelio.rpc.util.StringUtil;

import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class RpcConfigParser extends AbstractSimpleBeanDefinitionParser {

	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
		try{
			builder.addPropertyValue("key", element.getAttribute("key"));
			builder.addPropertyValue("value", element.getAttribute("value"));
			builder.addPropertyValue("retries", element.getAttribute("retries"));
			// getAttribute yields an empty string for an absent attribute, so ref is only added
			// when a bean name is actually given.
			if(StringUtil.hasText(element.getAttribute("ref"))){
				builder.addPropertyValue("ref", new RuntimeBeanReference(element.getAttribute("ref")));
			}
		}catch(Exception e){
			// Errors go to the reader context with the element as their source, so they are
			// reported against the XML.
			parserContext.getReaderContext().error("class " + RpcConfigParser.class.getName() + " can not be create", element,null,e);
		}
	}

	@Override
	protected Class<RpcConfig> getBeanClass(Element element) {
		return RpcConfig.class;
	}

}
