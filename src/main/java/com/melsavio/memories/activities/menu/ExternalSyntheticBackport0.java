/*
 * Declares an empty final class with no fields or methods.
 */
package com.melsavio.memories.activities.menu;

public final class ExternalSyntheticBackport0 {
}
