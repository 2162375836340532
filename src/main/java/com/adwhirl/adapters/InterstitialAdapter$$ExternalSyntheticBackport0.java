/*
 * Declares an empty abstract class in the adapters package, with no members.
 */
package com.adwhirl.adapters;

public abstract class InterstitialAdapter$$ExternalSyntheticBackport0 {}
