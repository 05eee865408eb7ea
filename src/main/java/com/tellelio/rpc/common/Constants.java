/*
 * Shared integer codes and string constants: cache value kinds numbered 1 to 4, consumer states
 * numbered 0 to 2, prefixes for method-special and async-call entries, and a separator for topic
 * tags.
 */
package com.tellelio.rpc.common;

public class Constants {

	/**
	 * Cache value kinds use the distinct codes 1 to 4, so any one value identifies a single kind.
	 */
	public static final int CACHE_VALUE_TYPE_STRING = 1;
	public static final int CACHE_VALUE_TYPE_LIST = 2;
	public static final int CACHE_VALUE_TYPE_OBJECT = 3;
	public static final int CACHE_VALUE_TYPE_MAP = 4;
	
	public static final String ERROR_CODE = null;

	public static final String ERROR_MESSAGE = null;

	public static final String PRE_TAG_METHODSPECIALS = "methodSpecial@";
	
	public static final String PRE_TAG_ASYNCALLMETHODS = "asyncallMethods@";
	
	public static final String TOPIC_TAG_SPLIT = "#";
	
	/**
	 * status of consumer
	 */
	public static final int CONSUMER_STATE_SUCCESS = 0;
	public static final int CONSUMER_STATE_FAIL = 1;
	public static final int CONSUMER_STATE_UNKNOW = 2;
	
}
