/*
 * Carries no data; posting it signals by its type alone, with nothing to read.
 */
package com.syvolin.events;

public class RefreshEvent {
}
