/*
 * Defines the ManagedObject contract. AudioServiceController implements it: configure stores what
 * it is given, and initialize builds what it needs.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

public class ObjectManager {

    /**
     * An object with a life cycle: configured, initialized, then disposed.
     */
    public interface ManagedObject {

        void configure(Context context, Object object);

        void initialize(Context context, int flagsToInitialize);

        boolean isInitialized();

        void dispose();

        /**
         * Returns an int, not text; AudioServiceController returns 1.
         */
        int getName();
    }
}
