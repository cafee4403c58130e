/*
 * Declares an empty public final class that has no fields or methods.
 */
package com.melnerex.vpn;

public final class MelneRexVpnPlugin$$ExternalSyntheticBackport0 {}
