package com.prilavia.util;

/**
 * Base class of the objects that can be held in a list: packets, their headers and bodies.
 */
public abstract class UtlListElement {
}
