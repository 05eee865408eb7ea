/*
 * Maps the provider, consumer and config elements of a custom Spring XML namespace to their
 * parsers; Spring calls init once, before any element of the namespace is parsed.
 */
package com.tellelio.rpc.schema;

import com.tellelio.rpc.schema.parse.RpcConfigParser;
import com.tellelio.rpc.schema.parse.RpcConsumerParser;
import com.tellelio.rpc.schema.parse.RpcProviderParser;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class RpcNamespaceHandler extends NamespaceHandlerSupport {

	public void init() {
		registerBeanDefinitionParser("provider", new RpcProviderParser());
		registerBeanDefinitionParser("consumer", new RpcConsumerParser());
		registerBeanDefinitionParser("config", new RpcConfigParser());
	}

}
