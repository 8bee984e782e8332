/*
 * Checks the static matchers that decide whether retry settings apply: Ant-style path patterns in
 * DWPathPatternHelper, and the method, status and path tests in DWHttpRetryPredicates.
 */
package com.drarenor.http.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.http.client.DWTestHost;
import com.drarenor.http.client.config.DWHttpPathPredicateDefinition;

import org.apache.http.message.BasicHttpRequest;
import org.junit.jupiter.api.Test;

/**
 * The path, method and status rules that pick retry settings.
 */
class DWHttpRetryPredicatesTest {

    @Test
    void antPatternsMatchCaseSensitivelyAndWithATrailingSlash() {
        assertEquals("/api/**", DWPathPatternHelper.getMatchingPattern("/api/**", "/api/a/b"));
        // A trailing slash on the path still matches, and the returned pattern then carries the
        // slash.
        assertEquals("/api/a/", DWPathPatternHelper.getMatchingPattern("/api/a", "/api/a/"));
        assertNull(DWPathPatternHelper.getMatchingPattern("/api/a", "/API/a"));
        // A third argument of false turns off case sensitivity, so /API/a now matches.
        assertEquals("/api/a", DWPathPatternHelper.getMatchingPattern("/api/a", "/API/a", false));
        // A single star spans only one segment, so a path with two segments fails.
        assertNull(DWPathPatternHelper.getMatchingPattern("/api/*", "/api/a/b"));
    }

    @Test
    void methodAndStatusListsAreTrimmedCommaSeparatedValues() {
        // Entries are trimmed and compared without regard to case, so post matches POST.
        assertTrue(DWHttpRetryPredicates.matchHttpMethod("GET, post", "POST"));
        assertFalse(DWHttpRetryPredicates.matchHttpMethod("GET", "PUT"));
        // A null list matches nothing, for methods and statuses alike.
        assertFalse(DWHttpRetryPredicates.matchHttpMethod(null, "GET"));
        assertTrue(DWHttpRetryPredicates.matchResponseStatus("502, 503", 503));
        assertFalse(DWHttpRetryPredicates.matchResponseStatus("502, 503", 500));
        assertFalse(DWHttpRetryPredicates.matchResponseStatus(null, 503));
    }

    @Test
    void pathOfARequestLineDropsHostAndQuery() {
        // This request line is absolute; the path tested is /svc/order, without scheme, host, port
        // or query.
        BasicHttpRequest request = new BasicHttpRequest("POST", "http://host:8080/svc/order?x=1");
        // Spaces around the pattern are trimmed before matching.
        DWHttpPathPredicateDefinition definition = new DWHttpPathPredicateDefinition(" /svc/* ");
        assertTrue(DWHttpRetryPredicates.matchPath(definition, DWTestHost.httpContext(request)));
        assertFalse(DWHttpRetryPredicates.matchPath(new DWHttpPathPredicateDefinition("/other/*"), DWTestHost.httpContext(request)));
    }
}
