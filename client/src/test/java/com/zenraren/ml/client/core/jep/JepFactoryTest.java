/*
 * Checks that JepFactory works with a commons-pool GenericObjectPool: an interpreter returned to
 * the pool is handed to the next borrower and keeps the functions its script defined, so the
 * second borrower calls shout without running the script again.
 */
package com.zenraren.ml.client.core.jep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import jep.Jep;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.junit.jupiter.api.Test;

class JepFactoryTest {

    @Test
    void aReturnedInterpreterServesTheNextBorrower() throws Exception {
        // The script is run by file path, so its classpath URL is turned into a path.
        String script = Path.of(getClass().getResource("/text.py").toURI()).toString();
        // Closing the pool at the end of the try block releases its interpreters.
        try (GenericObjectPool<Jep> pool = new GenericObjectPool<>(new JepFactory())) {
            Jep first = pool.borrowObject();
            first.runScript(script);
            assertEquals("A!", first.invoke("shout", "a"));
            pool.returnObject(first);
            Jep second = pool.borrowObject();
            // Only one interpreter was ever created and it is idle again, so the pool hands back
            // the same one.
            assertSame(first, second);
            assertEquals("B!", second.invoke("shout", "b"));
            pool.returnObject(second);
        }
    }

}
