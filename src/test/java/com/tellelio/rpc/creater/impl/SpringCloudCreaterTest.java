/*
 * Starts a local HTTP server on a free port and points a Feign client declared in feign-client.xml
 * at it through environment properties. It then checks that a call through the Greeter proxy
 * reaches the server and carries the header added by the client's own configuration.
 */
package com.tellelio.rpc.creater.impl;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tellelio.rpc.example.Greeter;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;

public class SpringCloudCreaterTest {

	/**
	 * The client's own configuration: every request carries the header X-Caller.
	 */
	public static class CallerHeader {
		/**
		 * Exposed as a bean of the configuration class; the server echoes the header back, so the
		 * final assertion fails if this interceptor is not applied to the request.
		 */
		@Bean
		public RequestInterceptor callerHeaderInterceptor() {
			return new RequestInterceptor() {
				public void apply(RequestTemplate template) {
					template.header("X-Caller", "rpc-test");
				}
			};
		}
	}

	@Test
	public void feignConsumerCallsTheServiceThroughItsConfiguration() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default; the
		// real port is read back from getAddress when greeter.url is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/greet", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The reply echoes the raw query and the X-Caller header, so greet("ann") yields
				// "name=ann" + " from " + "rpc-test" = "name=ann from rpc-test"; without the
				// header getFirst returns null and the text ends in "from null".
				byte[] body = (exchange.getRequestURI().getQuery() + " from "
						+ exchange.getRequestHeaders().getFirst("X-Caller")).getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		try {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("greeter.name", "greeter");
			properties.put("greeter.url", "127.0.0.1:" + server.getAddress().getPort());
			// addFirst gives these values precedence over every other property source, and they
			// must be in place before refresh.
			context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
			context.load("feign-client.xml");
			context.refresh();
			assertEquals("greeter", context.getBeanDefinition("greeterClient").getPropertyValues().get("name"));
			assertEquals("name=ann from rpc-test", context.getBean("greeterApi", Greeter.class).greet("ann"));
		} finally {
			// The context is closed before the server stops; stop(0) returns without waiting for
			// open exchanges.
			context.close();
			server.stop(0);
		}
	}

}
