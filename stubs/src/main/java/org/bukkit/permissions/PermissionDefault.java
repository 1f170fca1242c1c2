// Stand-in of the server API for running and testing the plugin.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        switch (this) {
            case TRUE: return true;
            case OP: return op;
            case NOT_OP: return !op;
            default: return false;
        }
    }

    /** Parses the plugin.yml spellings (true, false, op, isop, operator, !op, notop, ...); null when unknown. */
    public static PermissionDefault getByName(String name) {
        String n = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        switch (n) {
            case "true": return TRUE;
            case "false": return FALSE;
            case "op": case "isop": case "operator": case "isoperator": case "admin": case "isadmin": return OP;
            case "!op": case "notop": case "!operator": case "notoperator": case "!admin": case "notadmin": return NOT_OP;
            default: return null;
        }
    }
}
