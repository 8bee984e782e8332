/*
 * Holds the switches DWHttpRetryManager reads: forced basic retries for two exception types,
 * whether each code-level default config is built, and whether user-defined rules check
 * idempotence.
 */
package com.drarenor.http.client;

public class DWHttpRetryProperties {
	/**
	 * On by default, so NoHttpResponseException gets the basic rule when no config matches.
	 */
	private boolean forceToRetryNoHttpResponseException = true;
	private boolean forceToRetryUnknownHostException = true;
	
	
	/**
	 * Read only in the constructor, so a later change does not rebuild the default.
	 */
	private boolean eaiAPIDefaultConfigEnabled = true;
	private boolean generalAPIDefaultConfigEnabled = false;
	/**
	 * Also decides whether user-defined configs are matched with matchPath or the default
	 * predicate.
	 */
	private boolean userConfigCheckIdempotence = false;

	public boolean isEaiAPIDefaultConfigEnabled() {
		return eaiAPIDefaultConfigEnabled;
	}

	public void setEaiAPIDefaultConfigEnabled(boolean eaiAPIDefaultConfigEnabled) {
		this.eaiAPIDefaultConfigEnabled = eaiAPIDefaultConfigEnabled;
	}

	public boolean isGeneralAPIDefaultConfigEnabled() {
		return generalAPIDefaultConfigEnabled;
	}

	public void setGeneralAPIDefaultConfigEnabled(boolean generalAPIDefaultConfigEnabled) {
		this.generalAPIDefaultConfigEnabled = generalAPIDefaultConfigEnabled;
	}

	public boolean isUserConfigCheckIdempotence() {
		return userConfigCheckIdempotence;
	}

	public void setUserConfigCheckIdempotence(boolean userConfigCheckIdempotence) {
		this.userConfigCheckIdempotence = userConfigCheckIdempotence;
	}

	public boolean isForceToRetryNoHttpResponseException() {
		return forceToRetryNoHttpResponseException;
	}

	public void setForceToRetryNoHttpResponseException(boolean forceToRetryNoHttpResponseException) {
		this.forceToRetryNoHttpResponseException = forceToRetryNoHttpResponseException;
	}

	public boolean isForceToRetryUnknownHostException() {
		return forceToRetryUnknownHostException;
	}

	public void setForceToRetryUnknownHostException(boolean forceToRetryUnknownHostException) {
		this.forceToRetryUnknownHostException = forceToRetryUnknownHostException;
	}

}
