/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralnevio.lucky.utils;

public class PayTrackEvent {
}
