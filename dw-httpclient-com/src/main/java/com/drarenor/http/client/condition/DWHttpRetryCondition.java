package com.drarenor.http.client.condition;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * 
 * 定义重试匹配条件类，在httpCore重试流程的retryRequest()方法执行之前执行
 * <p>
 * 它会被自动表达式创建为One-size-all的匹配条件并使用。<br/>
 * 在自定义实现该接口时，请增加@DWHttpRetryConditionAlias注解来指定其别名，以便在yml中引用。
 */
public interface DWHttpRetryCondition {

	/**
	 * The alias comes from the runtime class of this instance, so subclasses get their own
	 * annotation or simple name.
	 */
	public default String getAlias() {
		return getAlias(this);
	}

	/**
	 * 返回匹配条件类的别名
	 * <p>
	 * 若未标注@DWHttpRetryConditionAlias注解，则将类的simpleName作为别名
	 * @param matcher 匹配条件实例
	 * @return 别名
	 */
	public static String getAlias(DWHttpRetryCondition matcher) {
		// A null instance yields a null alias instead of an exception.
		if (matcher == null) {
			return null;
		}

		return getAlias(matcher.getClass());
	}

	/**
	 * 返回重试处理条件类的别名
	 * <p>
	 * 若未标注@DWHttpRetryConditionAlias注解，则将类的simpleName作为别名
	 * @param matcherClass 匹配条件类
	 * @return 别名
	 */
	public static <T extends DWHttpRetryCondition> String getAlias(Class<T> matcherClass) {
		if (matcherClass == null) {
			return null;
		}

		String name = null;
		DWHttpRetryConditionAlias alias = matcherClass.getAnnotation(DWHttpRetryConditionAlias.class);
		if (alias != null) {
			name = alias.value();
		}

		// A missing annotation or an empty value falls back to the simple class name. For example,
		// an unannotated class named TimeoutCondition gets the alias "TimeoutCondition".
		if (name == null || name.isEmpty()) {
			name = matcherClass.getSimpleName();
		}

		return name;
	}
	
	/**
	 * 根据IOException进行匹配
	 * @param ioException IO异常对象
	 * @return 匹配的结果，null表示不匹配。非null表示匹配，不会继续调用后续匹配条件
	 */
    DWHttpRetryConditionMatchResult match(IOException ioException);
    
    /**
     * 根据Response对象进行匹配
     * @param response 响应对象
     * @return 匹配的结果，null表示不匹配。非null表示匹配，不会继续调用后续匹配条件
     * @throws IOException IO异常
     */
    DWHttpRetryConditionMatchResult match(HttpResponse response) throws IOException;

    /**
     * 返回在该匹配条件满足的情况下，是否进行幂等性检查、是否考虑配置中的GET请求等配置。<br/>
     * 默认会在配置中忽略GET请求直接执行、其他请求先进行幂等性HttpHead检查后执行。
     * @return - false - 不进行幂等性检查、GET请求也会被执行<br/>
     *         - true - 进行幂等性检查、GET请求被忽略直接执行
     */
    public boolean checkIdempotence();

}
