package com.drarenor.http.client.condition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 用于重试匹配条件类的别名
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DWHttpRetryConditionAlias {
	
	/**
	 * 返回别名
	 * 
	 * @return 别名
	 */
	public String value() default "";
}
