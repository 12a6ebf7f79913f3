/*
 * One query, isClosed, which HandlerWrapper checks both before posting work and before running it.
 */
package com.mirabex.tunekast3.utils;

/**
 * An owner whose pending work must be dropped once it is closed.
 */
public interface ClosableEntity {

    boolean isClosed();
}
