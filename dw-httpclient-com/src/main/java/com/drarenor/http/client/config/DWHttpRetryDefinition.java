/*
 * Carries one path's retry settings: retry counts, comma-separated status and method lists, body
 * keywords, a backoff, custom conditions and the I/O exception classes not to retry. Collection
 * getters return an empty immutable collection instead of null without storing it, so callers can
 * iterate freely but must use a setter to populate. getExcludeClasses turns the configured class
 * names into Class objects each time it is called.
 */
package com.drarenor.http.client.config;

import com.drarenor.http.client.DWHttpRetryBackoff;
import com.drarenor.http.client.condition.DWHttpRetryCondition;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 重试处理定义类
 * <p>
 * 用于识别和提供重试处理的配置项。
 */
public class DWHttpRetryDefinition {

  private Log log = LogFactory.getLog(DWHttpRetryDefinition.class);

  /**
   * 专门配置NoHttpResponseException的重试次数，默认5次
   */
  private int noHttpResponseExRetries = 5;
  public int getNoHttpResponseExRetries() {
      return noHttpResponseExRetries;
  }
  
  public void setNoHttpResponseExRetries(int noHttpResponseExRetries) {
      this.noHttpResponseExRetries = noHttpResponseExRetries;
  }
  
  /**
   * 总重试次数，默认3次
   */
  private int retries = 3;


  /**
   * 返回总重试次数的配置值，默认缺省值3次
   * 
   * @return 总重试次数
   */
  public int getRetries() {
    return retries;
  }

  /**
   * 设置总重试次数
   * @param count 总重试次数
   * @return 本身
   */
  public DWHttpRetryDefinition setRetries(int count) {
    retries = count;
    return this;
  }

  /**
   * 响应的httpStatus列表，多个使用逗号隔开。<br/>
   * 允许使用x标识通配具体的status，如4xx。<br/>
   * <p>
   * 可用于标识特定响应对应应该直接重试，无需考虑幂等性问题。
   */
  private String statuses;
  public String getStatuses() {
    return statuses;
  }
  
  public DWHttpRetryDefinition setStatuses(String statuses) {
    this.statuses = statuses;
    return this;
  }
  
  /**
   * Joins the array into the same comma form as setStatuses, e.g. ("500", "5xx") becomes
   * "500,5xx"; a null array leaves the current value, while an empty array sets an empty string.
   */
  public DWHttpRetryDefinition setStatusArray(String... statuses) {
    if (statuses == null) {
      return this;
    }
    
    this.statuses = String.join(",", statuses);
    return this;
  }
  
  /**
   * 指定在http返回值中包含特定字符串之时，直接进行重试。<br/>
   * <p>
   * 可用于处理返回500之类的情况下，但内容为可以确保内部执行是原子操作，或者返回值为非幂等的情况下，直接可以确认是可以重试的情况下。
   */
  private Set<String> bodyKeywords;

  public Set<String> getBodyKeywords() {
    // The returned empty set is shared and immutable, so adding to it throws; setBodyKeywords is
    // the way to supply values.
    if (bodyKeywords == null) {
      return Collections.emptySet();
    }
    
    return bodyKeywords;
  }
  
  public void setBodyKeywords(Set<String> bodyKeywords) {
    this.bodyKeywords = bodyKeywords;
  }

  /**
   * Boolean rather than boolean so that null means not configured, distinct from an explicit true
   * or false; the getter returns that null as is.
   */
  private Boolean idempotenceCheckEnabled = null;
  public Boolean isIdempotenceCheckEnabled() {
    return idempotenceCheckEnabled;
  }
  
  public void setIdempotenceCheckEnabled(Boolean idempotenceCheckEnabled) {
    this.idempotenceCheckEnabled = idempotenceCheckEnabled;
  }

  /**
   * 可直接使用重试的方法列表，多个值使用逗号隔开。
   */
  private String methods;
  public String getMethods() {
    return methods;
  }
  
  public DWHttpRetryDefinition setMethods(String methods) {
    this.methods = methods;
    return this;
  }
  
  /**
   * Same joining rule as setStatusArray, e.g. ("POST", "PUT") becomes "POST,PUT".
   */
  public DWHttpRetryDefinition setMethodArray(String... methods) {
    if (methods == null) {
      return this;
    }
    
    this.methods = String.join(",", methods);
    return this;
  }

  private DWHttpRetryBackoff backoff;

  public DWHttpRetryBackoff getBackoff() {
    return backoff;
  }
  
  public DWHttpRetryDefinition setBackoff(DWHttpRetryBackoff backoff) {
    this.backoff = backoff;
    return this;
  }
  
  /**
   * 是否重试所有I/O异常，默认为false。<br>
   * 为true时，会忽略NonRetriableClasses中的配置，而重试所有的I/O异常。<br>
   * 为false时，会按NonRetriableClasses中的配置，来不重试指定的I/O异常。
   */
  private boolean retryAllIOExceptions = false;

  public boolean isRetryAllIOExceptions() {
    return retryAllIOExceptions;
  }

  /**
   * 在重试抛出I/O异常时，不进行重试的I/O异常实现类。
   */
  private List<String> nonRetriableClasses;

  public void setNonRetriableClasses(List<String> nonRetriableClasses) {
    this.nonRetriableClasses = nonRetriableClasses;
  }

  public List<String> getNonRetriableClasses() {
    return nonRetriableClasses;
  }

  public Set<Class<? extends Exception>> getExcludeClasses() {
    // Builds a new set and loads the classes again on every call.
    Set<Class<? extends Exception>> excludeClasses = new HashSet<>();
    
    // When all I/O exceptions are to be retried, the configured list is ignored and the empty set
    // comes back.
    if (retryAllIOExceptions) {
      return excludeClasses;
    }
    
    if (Objects.nonNull(nonRetriableClasses) && !nonRetriableClasses.isEmpty()) {
      for (String clazzName : nonRetriableClasses) {
        Class clazz = null;
        try {
          // Unknown names are logged and skipped rather than failing the whole lookup, so a
          // misspelled entry simply excludes nothing.
          clazz = Class.forName(clazzName);
        } catch (ClassNotFoundException e) {
          log.error(
              String.format("!!! Can not load class %s !!!", clazzName));
        }
        if (Objects.nonNull(clazz)) {
          excludeClasses.add(clazz);
        }
      }
    }

    return excludeClasses;
  }

  private List<DWHttpRetryCondition> conditions;

  /**
   * 返回针对本配置应用中自定义重试处理条件的实例
   * <p>
   * 这些实例需要通过AppliationContext自行进行创建，并加入指定的配置内容中。<br/>
   * 或者创建一个无依赖性的实例对象，并通过.yml配置文件中指定其alias的值来进行实例化。
   * @return 重试处理条件实例列表
   */
  public List<DWHttpRetryCondition> getConditions() {
    // Same empty-instead-of-null rule as getBodyKeywords; the returned empty list cannot be added
    // to.
    if (conditions == null) {
      return Collections.emptyList();
    }

    return conditions;
  }

}
