/*
 * Non-instantiable empty class with no members beyond its private constructor.
 */
package com.welnerix.tv;

public final class MainActivityApiModelMarker {
    private MainActivityApiModelMarker() {}
}
