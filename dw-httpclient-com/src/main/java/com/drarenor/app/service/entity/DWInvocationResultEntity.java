/*
 * A mutable holder for one invocation's duration, profile map and typed result. It is filled
 * through setters and read through the IDWInvocationResultEntity getters.
 */
package com.drarenor.app.service.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DWInvocationResultEntity<T> implements IDWInvocationResultEntity<T> {

    private long duration;
    private Map<String,Object> profile;
    /**
     * Gson maps this field to the JSON key response, not result, so a payload that only carries a
     * result key leaves it null.
     */
    @SerializedName(value = "response")
    private T result;

    @Override
    public long getDuration() {
        return this.duration;
    }

    @Override
    public Map<String, Object> getProfile() {
        return this.profile;
    }

    @Override
    public T getResult() {
        return this.result;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setProfile(Map<String, Object> profile) {
        this.profile = profile;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
