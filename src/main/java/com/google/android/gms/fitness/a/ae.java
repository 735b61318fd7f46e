/*
 * Declares an empty package-private class ae with no members.
 */
package com.google.android.gms.fitness.a;

final class ae {}
