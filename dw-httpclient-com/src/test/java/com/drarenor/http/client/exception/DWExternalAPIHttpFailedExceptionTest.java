/*
 * Checks that DWExternalAPIHttpFailedException, built from a request and a 502 response with a
 * plain-text body, records the source API's response text, status and URL in its instructors map
 * under sourceAPI.
 */
package com.drarenor.http.client.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

/**
 * What an external API failure keeps of a response that is not JSON.
 */
class DWExternalAPIHttpFailedExceptionTest {

    @Test
    void nonJsonBodyIsKeptAsText() throws Exception {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 502, "");
        response.setEntity(new StringEntity("Bad gateway"));
        DWExternalAPIHttpFailedException failed = new DWExternalAPIHttpFailedException(new HttpGet("http://127.0.0.1/t"), response);
        // The status is kept as a number and the body as raw text, because the body cannot be read
        // as JSON.
        Map<?, ?> sourceAPI = (Map<?, ?>) failed.getInstructors().get("sourceAPI");
        assertEquals("Bad gateway", sourceAPI.get("response"));
        assertEquals(502, sourceAPI.get("status"));
        assertEquals("http://127.0.0.1/t", sourceAPI.get("url"));
    }
}
