/*
 * Where an item search looks: among online players or offline ones.
 */
package cz.bririza.invsave.utils;

public enum SearchType {

    ONLINE,
    OFFLINE;

}
