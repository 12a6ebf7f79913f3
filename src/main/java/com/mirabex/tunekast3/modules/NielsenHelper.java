/*
 * Marks the radio's start and stop by writing one info line each to the app log. No state is kept,
 * so calls may repeat or come in any order.
 */
package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

/**
 * Stand-in for the audience measurement service, which is not rebuilt here: the radio's start and
 * stop are only logged.
 */
public class NielsenHelper {

    public void play() {
        LogFactory.get().i(NielsenHelper.class, "Radio play measured");
    }

    public void stop() {
        LogFactory.get().i(NielsenHelper.class, "Radio stop measured");
    }
}
