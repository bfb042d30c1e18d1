/*
 * Keeps one static map, shared by all callers, from a path to a simulated error code, so tests can
 * register, query and clear simulated failures for given paths.
 */
package telvabex.plugins.archive.plugin.test;

import java.util.HashMap;
import java.util.Map;

public interface TestErrorSimulator {
    public static final int SIMULATE_ERROR_ACCESS_DENIED = 1;

    static final Map<String,Integer> simulateErrors = new HashMap<String,Integer>();

    static public void setSimulateError (String path, int error) {
        // A later call for the same path replaces its earlier code.
        TestErrorSimulator.simulateErrors.put(path, error);
    }

    static public boolean getPathHasSimulateError (String path, int error) {
        // True only when the path is registered with exactly this code.
        return (!simulateErrors.isEmpty() && simulateErrors.containsKey(path) && simulateErrors.get(path) == error);}

    static public void clearSimulateErrors () {
        simulateErrors.clear();
    }
}
