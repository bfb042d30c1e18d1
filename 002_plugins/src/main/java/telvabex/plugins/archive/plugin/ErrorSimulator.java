/*
 * Keeps a map from test identifier to simulated error code. Interface fields are implicitly static
 * and final, so every caller shares one map. The check is true only when the identifier maps to
 * exactly the requested code.
 */
package telvabex.plugins.archive.plugin;

import java.util.HashMap;
import java.util.Map;

public interface ErrorSimulator {
    // just one error to simulate for now
    int SIMULATE_ERROR_ACCESS_DENIED = 1;
    static Map<String, Integer> simulateErrors = new HashMap<>();

    static void setSimulateError(String testIdentifier, int errorCode) {
        simulateErrors.put(testIdentifier, errorCode);
    }

    static boolean getPathHasSimulateError(String testIdentifier, int errorCode) {
        return !simulateErrors.isEmpty() && simulateErrors.containsKey(testIdentifier) && simulateErrors.get(testIdentifier) == errorCode;
    }

    static void clearSimulateErrors() {
        simulateErrors.clear();
    }
}
