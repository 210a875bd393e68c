/*
 * Serializable base for API data classes; it adds no state of its own.
 */
package com.evvonor.api.data;

import java.io.Serializable;

/**
 * API 数据基类
 */
public abstract class ApiData implements Serializable {

	private static final long serialVersionUID = 1L;
}
