/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package com.telnonex.m.settings;

public interface Encodable {
}
