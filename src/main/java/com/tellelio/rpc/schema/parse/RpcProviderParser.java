/*
 * Builds the bean definition for a provider element. The type attribute chooses a creater class in
 * the impl package, which is instantiated by reflection and asked for a producer definition built
 * from the element and its config children.
 */
package com.tellelio.rpc.schema.parse;

import com.tellelio.rpc.creater.RpcCreater;
import com.tellelio.rpc.util.StringUtil;

import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

public class RpcProviderParser implements BeanDefinitionParser {

	public BeanDefinition parse(Element element, ParserContext parserContext) {

		try {
			String clazz = element.getAttribute("type");
			// the "type" attribute names a creater in the impl package; HSF is the default
			if (!StringUtil.hasText(clazz)) {
				clazz = "com.tellelio.rpc.creater.impl.AliHsfCreater";
			} else {
				clazz = "com.tellelio.rpc.creater.impl." + clazz;
			}
			// Unlike the consumer parser, no Environment is handed to the creater here.
			RpcCreater api = (RpcCreater) Class.forName(clazz).newInstance();
			// Only direct child elements named config are collected, in document order.
			List<Element> propertyList = DomUtils.getChildElementsByTagName(element, "config");
			return api.createProducer(parserContext, element, propertyList);
		} catch (Exception e) {
			parserContext.getReaderContext().error("class " + RpcProviderParser.class.getName() + " can not be create", element, null, e);
			return null;
		}
	}

}
