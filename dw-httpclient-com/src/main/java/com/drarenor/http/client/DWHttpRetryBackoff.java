package com.drarenor.http.client;

/**
 * 重试退避策略接口
 */
public interface DWHttpRetryBackoff {

    /**
     * 计算本次间隔多少时间后重试
     *
     * @param executionCount 重试次数，从1开始表示第一次重试
     * @param previousBackoff 上一次的退避时间
     */
    long calculate(int executionCount, long previousBackoff);
}
