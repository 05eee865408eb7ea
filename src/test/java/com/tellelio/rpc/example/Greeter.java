package com.tellelio.rpc.example;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The service of the example: HSF publishes an implementation of it, Feign calls it over HTTP.
 */
public interface Greeter {

	@RequestMapping(value = "/greet", method = RequestMethod.GET)
	String greet(@RequestParam("name") String name);

	class Impl implements Greeter {
		public String greet(String name) {
			return "hello " + name;
		}
	}

}
