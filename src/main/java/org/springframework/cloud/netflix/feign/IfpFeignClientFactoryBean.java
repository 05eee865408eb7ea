package org.springframework.cloud.netflix.feign;

/**
 * Declared in Spring's package because the parent class is package-private there. This public
 * subclass makes it usable elsewhere.
 */
public class IfpFeignClientFactoryBean extends FeignClientFactoryBean {

}
