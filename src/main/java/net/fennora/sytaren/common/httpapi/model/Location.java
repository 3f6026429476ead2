package net.fennora.sytaren.common.httpapi.model;

/**
 * Where a friend is, as the friend list gives it; the list shows no field of it yet.
 */
public class Location {
}
