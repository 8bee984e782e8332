/*
 * Checks the two retry backoffs and how Gson reads a backoff from settings. Each test builds a
 * backoff directly and asserts the wait that calculate returns for given counts, always passing 0
 * as the second argument.
 */
package com.drarenor.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.JsonParseException;

import org.junit.jupiter.api.Test;

/**
 * The backoffs' waits and how a backoff is read from settings.
 */
class DWHttpRetryBackoffTest {

    @Test
    void arithmeticSequenceGrowsByTheDifferenceUpToTheCapAndIsNeverNegative() {
        // The expected values fit a start of 2 that rises by 2 per count: count 3 gives 6, and
        // count 4 would give 8 but stops at the cap of 7.
        DWHttpRetryBackoff backoff = new DWHttpRetryArithmeticSequenceBackoff(2, 7, 2);
        assertEquals(2, backoff.calculate(1, 0));
        assertEquals(6, backoff.calculate(3, 0));
        assertEquals(7, backoff.calculate(4, 0));
        assertEquals(0, new DWHttpRetryArithmeticSequenceBackoff(-5, 7, 1).calculate(1, 0));
    }

    @Test
    void simpleMultipliesByFactorToThePowerOfTheCountUpToTheCapAndIsNeverNegative() {
        // The expected waits are 3 at count 1 and 24 at count 3. At count 6 the growth passes the
        // cap, so 100 comes back, and a negative start gives 0 rather than a negative wait.
        DWHttpRetryBackoff backoff = new DWHttpRetrySimpleBackoff(3, 100, 2);
        assertEquals(3, backoff.calculate(1, 0));
        assertEquals(24, backoff.calculate(3, 0));
        assertEquals(100, backoff.calculate(6, 0));
        assertEquals(0, new DWHttpRetrySimpleBackoff(-3, 100, 2).calculate(2, 0));
        DWHttpRetryBackoff defaults = new DWHttpRetrySimpleBackoff();
        assertTrue(defaults.calculate(2, 0) > defaults.calculate(1, 0));
    }

    @Test
    void unregisteredBackoffTypeIsNamedInTheError() {
        // A type name that has no registered backoff makes parsing fail, and the assertion
        // requires the message to carry that name.
        JsonParseException error = assertThrows(JsonParseException.class,
                () -> DWGsonProvider.getGson().fromJson("{\"type\": \"fibonacci\"}", DWHttpRetryBackoff.class));
        assertTrue(error.getMessage().contains("fibonacci"));
    }
}
