// Stand-in for the Paper API: colour codes in chat text.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private ChatColor() {
    }

    /** turns altColorChar before a colour or format code into the section sign, e.g. "&6" into "§6" */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-or])", Pattern.CASE_INSENSITIVE)
                .matcher(text).replaceAll(m -> "\u00a7" + m.group(1).toLowerCase());
    }
}
