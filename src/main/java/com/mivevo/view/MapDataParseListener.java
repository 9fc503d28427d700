/*
 * Method-less interface; MapView only stores one through setMapDataParseListener.
 */
package com.mivevo.view;

public interface MapDataParseListener {

}
