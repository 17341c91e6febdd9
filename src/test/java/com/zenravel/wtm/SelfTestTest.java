/*
 * Sets the self-test property before first touching Game, whose static initialiser starts the
 * server, so the self-test runs at startup.
 */
package com.zenravel.wtm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** -Dwtm.selftest=true: the mod's self-test at server start. */
class SelfTestTest {

    @Test
    void theSelfTestPassesAndStopsTheServer() {
        System.setProperty("wtm.selftest", "true");
        assertTrue(Game.STARTUP.contains("WTM self-test PASSED"), Game.STARTUP);
        assertFalse(Game.GAME.server.isRunning());
    }
}
