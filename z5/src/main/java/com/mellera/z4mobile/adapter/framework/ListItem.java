/*
 * Base for list rows, holding an id that each subclass constructor sets.
 */
package com.mellera.z4mobile.adapter.framework;

public class ListItem {

    protected int id;

}
