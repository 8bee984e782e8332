package com.drarenor.http.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * auto attach app auth info from request parameter (appId)
 */
public class DWAttachAppAuthInfoProperties {
    /**
     * to control attach app auth info to http header (originalTenantId, tenantId, userId, appId...)
     * automatically, default is false
     */
    private boolean enabled = false;
    private Set<String> excludeAppIdSet = new HashSet<String>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<String> getExcludeAppIdSet() {
        return excludeAppIdSet;
    }

    public void setExcludeAppIdSet(Set<String> excludeAppIdSet) {
        // A null set is replaced by Collections.emptySet(), which is immutable, so adding through
        // the getter afterwards throws.
        if (excludeAppIdSet == null) {
            this.excludeAppIdSet = Collections.emptySet();
        } else {
            this.excludeAppIdSet = excludeAppIdSet;
        }
    }

    /**
     * When the feature is disabled every app id counts as excluded, so nothing is attached; only
     * when it is enabled does membership in the exclude set decide.
     */
    public boolean isExclude(String appId) {
        if (!enabled) {
            return true;
        }
        return excludeAppIdSet.contains(appId);
    }
}
