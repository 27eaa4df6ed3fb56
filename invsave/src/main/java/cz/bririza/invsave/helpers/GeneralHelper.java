/*
 * Constructing an instance copies the configured date-time format into a static field, and each
 * new instance overwrites that value.
 */
package cz.bririza.invsave.helpers;

import cz.bririza.invsave.InventorySaver;

public class GeneralHelper {

    public static String DATE_FORMAT;

    public GeneralHelper() {
        DATE_FORMAT = InventorySaver.getInstance().getConfig().getString("General.dateTimeFormat");
    }
}
