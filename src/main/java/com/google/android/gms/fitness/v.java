/*
 * Declares an empty package-private class v with no members.
 */
package com.google.android.gms.fitness;

final class v {}
