package com.belmedex.client.model;

/**
 * A person's name as the engine sends it inside account and contact info commands. The public
 * fields are the JSON keys.
 */
public class VAccountName {
    public String first;
    public String middle;
    public String last;

    public VAccountName() {
    }

    /**
     * The non-empty parts joined by single spaces, for example "Ann Lee" when middle is empty.
     * Returns "" when all parts are empty.
     */
    public String fullName() {
        StringBuilder result = new StringBuilder();
        for (String part : new String[]{first, middle, last}) {
            if (part != null && part.trim().length() > 0) {
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append(part.trim());
            }
        }
        return result.toString();
    }
}
