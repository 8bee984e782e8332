/*
 * Computes retry delays as an arithmetic sequence: firstBackoff + commonDifference ×
 * (executionCount − 1), capped at maxBackoff and floored at 0. previousBackoff is ignored.
 */
package com.drarenor.http.client;

/**
 * 實現等差數列的退避策略
 */
public class DWHttpRetryArithmeticSequenceBackoff implements DWHttpRetryBackoff {

    /**
     * 首項/第一項的退避时间，默认2s
     */
    private long firstBackoff = 2000;

    /**
     * 最大的退避时间，默认1min
     */
    private long maxBackoff = 1 * 60 * 1000;

    /**
     * 公差值，每次增加的退避时间間隔

     默认2s,假设首項為2s，公差為2s，表示随着请求失败次数的增加，退避时间为 2s, 4s , 6s ..., 1min,
     */
    private int commonDifference = 2000;

    public DWHttpRetryArithmeticSequenceBackoff() {
        super();
    }

    public DWHttpRetryArithmeticSequenceBackoff(long firstBackoff, long maxBackoff, int commonDifference) {
        super();
        this.firstBackoff = firstBackoff;
        this.maxBackoff = maxBackoff;
        this.commonDifference = commonDifference;
    }

    @Override
    public long calculate(int executionCount,
                          long previousBackoff) {
        long backoff;
        if (executionCount == 1) {
            backoff = this.firstBackoff;
        } else {
            // With the defaults, count 3 gives 2000 + 2000 × 2 = 6000. Count 31 gives 62000, which
            // is then capped to 60000. Count 0 also takes this branch and gives 2000 − 2000 = 0.
            backoff = this.firstBackoff + this.commonDifference * (executionCount - 1);
        }

        if (backoff > this.maxBackoff) {
            backoff = this.maxBackoff;
        }

        // A negative first term or difference can make the result negative, so it is clamped to 0.
        if(backoff < 0) {
            return 0;
        }else {
            return backoff;
        }
    }
}
