/*
 * Builds the bean definition for a consumer element. The type attribute picks a creater class,
 * which is instantiated by reflection and given the reader's Environment if it accepts one. The
 * creater then receives the element and its config children to produce the definition.
 */
package com.tellelio.rpc.schema.parse;

import com.tellelio.rpc.creater.RpcCreater;
import com.tellelio.rpc.util.StringUtil;

import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.context.EnvironmentAware;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

public class RpcConsumerParser implements BeanDefinitionParser {

	@Override
	public BeanDefinition parse(Element element, ParserContext parserContext) {

		try {

			String clazz = element.getAttribute("type");

			// the "type" attribute names a creater in the impl package; HSF is the default
			if (!StringUtil.hasText(clazz)) {
				clazz = "com.tellelio.rpc.creater.impl.AliHsfCreater";
			} else {
				// A type of Foo becomes com.tellelio.rpc.creater.impl.Foo, so only simple class
				// names in that package can be chosen.
				clazz = "com.tellelio.rpc.creater.impl." + clazz;
			}
			// The class needs a no-argument constructor and must implement RpcCreater, or the
			// failure is reported through the catch below.
			RpcCreater api = (RpcCreater) Class.forName(clazz).newInstance();
			if (api instanceof EnvironmentAware) {
				((EnvironmentAware) api).setEnvironment(parserContext.getReaderContext().getEnvironment());
			}
			List<Element> propertyList = DomUtils.getChildElementsByTagName(element, "config");
			return api.createConsumer(parserContext, element, propertyList);
		} catch (Exception e) {
			parserContext.getReaderContext().error("class " + RpcConsumerParser.class.getName() + " can not be create", element, null, e);
			return null;
		}

	}

}
