/*
 * Contract for turning a parsed XML element and its inner bean elements into a producer or
 * consumer bean definition within a Spring parser context.
 */
package com.tellelio.rpc.creater;

import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public interface RpcCreater {

    /**
     * create producer
     */
    public BeanDefinition createProducer(ParserContext parserContext, Element element, List<Element> innerBeans);

    /**
     * create consumer
     */
    public BeanDefinition createConsumer(ParserContext parserContext, Element element, List<Element> innerBeans);
}
