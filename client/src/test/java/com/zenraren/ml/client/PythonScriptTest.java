/*
 * Exercises RuntimeClient.executePythonScript, which runs a named function from a Python script
 * resource on an input string and returns the function's result as a string. The script text.py
 * holds shout, which succeeds, and fail, which raises an error.
 */
package com.zenraren.ml.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenraren.ml.client.exception.ClientException;

import org.junit.jupiter.api.Test;

class PythonScriptTest {

    private final RuntimeClient client = new RuntimeClient();

    @Test
    void runsTheFunctionOnEachInput() {
        // shout upper-cases its input and adds "!", keeping spaces.
        assertEquals("ABC!", client.executePythonScript("abc", "text.py", "shout"));
        assertEquals("X Y!", client.executePythonScript("x y", "text.py", "shout"));
    }

    @Test
    void failsOnAMissingScriptOrAPythonError() {
        // A script that cannot be found fails as ClientException.
        assertThrows(ClientException.class, () -> client.executePythonScript("abc", "missing.py", "shout"));
        ClientException exception = assertThrows(ClientException.class,
                () -> client.executePythonScript("abc", "text.py", "fail"));
        // A Python error is wrapped, with the Python message, including the exception type, kept
        // in the cause.
        assertTrue(exception.getCause().getMessage().contains("ValueError: cannot take abc"));
    }

}
