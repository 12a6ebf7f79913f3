/*
 * BaseExtendedActivity hands a back press to a current screen of this type instead of handling it
 * itself.
 */
package com.mirabex.tunekast3.activities;

/**
 * A screen that closes itself, with its own animation, when asked.
 */
public interface ResponsibleForClose {

    void closeActivity();
}
