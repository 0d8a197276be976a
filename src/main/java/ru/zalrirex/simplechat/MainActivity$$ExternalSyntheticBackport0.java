/*
 * Declares an empty final class in this package, with no members.
 */
package ru.zalrirex.simplechat;

public final class MainActivity$$ExternalSyntheticBackport0 {}
