package org.springframework.cloud.netflix.feign;

import java.util.Collections;

/**
 * Declared in Spring's package because the parent class is package-private there. This public
 * subclass makes it usable elsewhere.
 */
public class IfpFeignClientFactoryBean extends FeignClientFactoryBean {

	private Class<?>[] configuration;

	/**
	 * Configuration classes of this client alone, added to the FeignContext under its name before
	 * the client is made.
	 */
	public void setConfiguration(Class<?>[] configuration) {
		this.configuration = configuration;
	}

	/**
	 * value, serviceId, qualifier and primary are only accepted: the creater has already applied
	 * them as the name, the alias and the primary flag of the definition.
	 */
	public void setValue(String value) {
	}

	public void setServiceId(String serviceId) {
	}

	public void setQualifier(String qualifier) {
	}

	public void setPrimary(boolean primary) {
	}

	@Override
	public Object getObject() throws Exception {
		if (configuration != null) {
			getApplicationContext().getBean(FeignContext.class).setConfigurations(
					Collections.singletonList(new FeignClientSpecification(getName(), configuration)));
		}
		return super.getObject();
	}

}
