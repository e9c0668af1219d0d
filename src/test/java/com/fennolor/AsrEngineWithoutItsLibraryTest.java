/*
 * Checks one edge case: create must fail with false, not throw, when the library was never loaded.
 */
package com.fennolor;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/**
 * Runs outside Robolectric's sandbox, whose class loader is the one that loads the engine's library:
 * here AsrEngine has no library until initialize() loads it, which nothing in this class loader does.
 */
public class AsrEngineWithoutItsLibraryTest {
    @Test
    public void createReturnsFalseBeforeInitializeHasLoadedTheLibrary() {
        assertFalse(new AsrEngine().create("", "asr.dat"));
    }
}
