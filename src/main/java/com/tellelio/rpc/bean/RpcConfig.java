package com.tellelio.rpc.bean;

/**
 * Bean of a top-level rpc:config element: a key and value, the retries text and an optional
 * referenced bean.
 */
public class RpcConfig {

	private String key;

	private String value;

	private String retries;

	private Object ref;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRetries() {
		return retries;
	}

	public void setRetries(String retries) {
		this.retries = retries;
	}

	public Object getRef() {
		return ref;
	}

	public void setRef(Object ref) {
		this.ref = ref;
	}

}
