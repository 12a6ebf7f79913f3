/*
 * An empty class with no members beyond the default constructor.
 */
package com.mirabex.tunekast3.modules;

public class TestingHelper {
}
