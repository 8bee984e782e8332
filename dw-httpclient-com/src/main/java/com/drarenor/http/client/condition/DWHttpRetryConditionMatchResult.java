/*
 * Records which retry condition matched, why, and whether the idempotence check applies, copying
 * the condition's alias at construction.
 */
package com.drarenor.http.client.condition;

import java.util.Objects;

/**
 * 
 * 重试匹配条件的匹配结果
 */
public class DWHttpRetryConditionMatchResult {
	private String conditionName;
	private boolean checkIdempotence;
	private String reason;
	
	public String getConditionName() {
	    return conditionName;
	}
	
	public boolean checkIdempotence() {
        return checkIdempotence;
    }
	
	public String getReason() {
	    return reason;
	}
	
	/**
	 * 返回重试处理条件类的对应结果
	 * @param condition 匹配条件实例
	 * @param reason 结果原因
	 * @param checkIdempotence 是否进行幂等性检查
	 */
	public DWHttpRetryConditionMatchResult(DWHttpRetryCondition condition, String reason, boolean checkIdempotence) {
	    Objects.requireNonNull(condition, "matcher can not be null!");
        Objects.requireNonNull(condition, "reason can not be null!");
	    
	    // Stores the alias rather than the instance: the DWHttpRetryConditionAlias value, or the
	    // class simple name when that value is absent or empty.
	    this.conditionName = condition.getAlias();
	    this.reason = reason;
	    this.checkIdempotence = checkIdempotence;
	}
}
