/*
 * Declares an empty final class with no members or behavior.
 */
package com.privatro.portal;

public final class NativeForm$$ExternalSyntheticBackport0 {
}
