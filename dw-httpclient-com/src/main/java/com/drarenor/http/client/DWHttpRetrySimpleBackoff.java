package com.drarenor.http.client;

/**
 * 提供常用的重试间隔计算逻辑
 * 采用递增策略，计算公式为 interval = firstInterval * (factor ^ count)
 * 不允许大于maxInterval
 */
public class DWHttpRetrySimpleBackoff implements DWHttpRetryBackoff {

    /**
     * 首次时的执行间隔
     */
    private long firstBackoff = 5000;

    /**
     * 最大的执行间隔
     */
    private long maxBackoff = 120000;

    /**
     * 递增乘数
     * 间隔的计算公式为firstInterval * (factor ^ count)
     */
    private float factor = 2;


    /**
     * 使用默认策略
     * 默认策略具体参考 定义的私有变量
     */
    public DWHttpRetrySimpleBackoff(){

    }

    /**
     * 使用自定义策略
     * @param firstBackoff 首次时的执行间隔，默认为5000
     * @param maxBackoff 最大的执行间隔，默认为120000
     * @param factor 递增乘数 默认为2
     */
    public DWHttpRetrySimpleBackoff(long firstBackoff, long maxBackoff, int factor){
        // The factor arrives as an int, so a custom instance only ever uses a whole-number
        // multiplier.
        this.firstBackoff = firstBackoff;
        this.maxBackoff = maxBackoff;
        this.factor = factor;
    }
    /**
     * 用于计算下次重试花费的时间，单位为毫秒。
     * @param executionCount 代表已经执行的次数，从1开始。
     * @param previousBackoff 最近一次重试的时间。
     * @return 下次要重试的间隔时间，单位为毫秒。
     */
    @Override
    public long calculate(int executionCount, long previousBackoff) {
        long backoff = 0;
        if(executionCount == 1)
            backoff = firstBackoff*1;
        else
            // Multiplied as a double, so a product past the long range is capped below instead of
            // wrapping to a negative value.
            backoff = (long) (firstBackoff * (double) (long) Math.pow(factor, executionCount));

        if(backoff > maxBackoff)
            backoff = maxBackoff;

        // A negative value is never returned; it becomes 0.
        if(backoff < 0)
            return 0;
        else
            return backoff;
    }
}
