package com.mivefen.juliet.core;

/**
 * MailCheck.
 * Prevent users from making common errors when typing their email address
 * Just plug it in wherever you want to check the email.
 */

public class MailCheck {

    /**
     * Duplicate entries change no result: an exact match returns early, and a tie on distance
     * keeps the earlier entry.
     */
    private static String[] defaultDomains = {
            "gmail", "yahoo", "google", "hotmail", "qq", "me", "aim", "aol", "mac",
            "live", "comcast", "googlemail", "msn", "hotmail", "yahoo", "facebook",
            "verizon", "sbcglobal", "att", "gmx", "mail"
    };

    /**
     * Multi-part suffixes such as "co.uk" can match because splitEmail keeps everything after the
     * first dot of the host as one TLD string.
     */
    private static String[] defaultTopLevelDomains = {
            "com", "net", "org", "info", "edu", "gov", "mil", "co.uk",
            "uk", "ca", "de", "jp", "fr", "au", "us", "ru", "ch", "it",
            "nl", "se", "no", "es", "pt", "pl", "me"
    };

    // string distance from the original domain before we give up on this domain
    private static int threshold = 3;

    // defines
    private static int ADDRESS = 0;
    /**
     * Indexes into the array from splitEmail, which is ordered {local part, TLD, domain}, not in
     * reading order.
     */
    private static int TLD = 1;
    private static int DOMAIN = 2;

    /**
     * mailCheck
     * <p/>
     * Parameters
     * ----------
     * input - The email address to check. Should look like: user@domain.com
     * <p/>
     * Return
     * ------
     * If input is a correctly formatted email address this function will
     * return "ok".  If it is an incorrectly formatted email it will return a suggestion.
     * <p/>
     * On "": returns null
     *
     * @param input email to be checked
     * @return Fixed email if email input is incorrect. If email is correct then
     *         dispays "ok", otherwise "null"
     */
    public static String mailCheck(String input) {
        String[] emailParts = splitEmail(input);

        if (emailParts == null) return null;

        String domain = emailParts[DOMAIN];
        String tld = emailParts[TLD];

        boolean domainOk = false;
        boolean tldOk = false;

        if (domain == null || tld == null) {
            return null;
        }

        // top level domain
        String tldSuggestion = findClosestDomain(tld,
                defaultTopLevelDomains, "com");

        // Primary Domain
        String domainSuggestion = findClosestDomain(domain, defaultDomains, domain);

        // no close suggestion means the domain is kept as typed
        if (domainSuggestion != null) {
            // A near match that differs from what was typed marks the domain for replacement;
            // "gmial" scores 2 against "gmail" and is replaced.
            if (!domainSuggestion.equalsIgnoreCase(domain)) {
                domainOk = false;
            } else {
                domainOk = true;
            }
        } else {
            domainOk = true;
        }


        if (tldSuggestion != null) {
            if (!tldSuggestion.equalsIgnoreCase(tld)) {
                tldOk = false;
            } else {
                tldOk = true;
            }
        } else {
            tldOk = true;
        }


        if (tldOk && domainOk) {
            return "ok";
        }

        // return a suggestion
        StringBuffer sb = new StringBuffer();
        // The result is rebuilt from the parts, so any text after a second "@" is dropped.
        sb.append(emailParts[ADDRESS]);
        sb.append("@");

        if (domainOk == false && domainSuggestion != null) {
            sb.append(domainSuggestion);
        } else {
            sb.append(domain);
        }

        sb.append(".");

        if (tldOk == false && tldSuggestion != null) {
            sb.append(tldSuggestion);
        } else {
            sb.append(tld);
        }

        return sb.toString();
    }

    private static String[] splitEmail(String input) {
        // split drops trailing empty strings, so "user@" gives one part and is rejected; a null
        // input throws here.
        String [] parts = input.split("@");

        if (parts.length >= 2) {

        } else {
            // no @ sign
            return null;
        }

        for (String part : parts) {
            if (part.equalsIgnoreCase("")  == true) {
                return null;
            }
        }

        // "mail.co.uk" splits to {"mail", "co", "uk"}: the first label becomes the domain and the
        // rest are re-joined as "co.uk". A host made only of dots splits to nothing.
        String []  ds = parts[1].split("\\.");

        String buff = "";
        if (ds.length == 0) {
            return null;
        } else if (ds.length == 1) {

        } else {
            for (int i = 1; i < ds.length; i++) {
                buff += ds[i] + '.';
            }

            if (ds.length >= 2) {
                buff = buff.substring(0, buff.length() - 1);
            }
        }

        // With no dot in the host the TLD is "", which findClosestDomain turns into "com".
        String [] result = new String[] {parts[0], buff, ds[0]};

        return result;
    }

    /**
     * Returns the input as typed on a case-insensitive exact match, the default for "", the
     * nearest list entry if its distance is at most threshold, and null otherwise. The strict
     * comparison keeps the earlier entry on a tie.
     */
    private static String findClosestDomain(String input, String [] domains, String defaultDomain) {
        int lowestStringDistance = 99;
        String closestDomain = null;

        if (input == null) {
            return null;
        }

        if (input.equalsIgnoreCase("")) {
            return defaultDomain;
        }

        for (int i = 0; i < domains.length; i++) {
            if (input.equalsIgnoreCase(domains[i])) {
                return input;
            }

            int dist = distanceFunction(input, domains[i]);

            if (dist < lowestStringDistance) {
                lowestStringDistance = dist;
                closestDomain = domains[i];
            }
        }

        // returns the closest known domain if it is near enough
        if ((lowestStringDistance <= threshold) && (closestDomain != null)) {
            return closestDomain;
        }

        return null;
    }

    // largest common substring compared with the average of the string lengths
    // returns difference between the two
    private static int distanceFunction(String str1, String str2) {
        // A null or empty string scores the other string's length; two empty strings score 0.
        if ((str1 == null) || (str1.length() == 0)) {
            if ((str2 == null) || (str2.length() == 0)) {
                return 0;
            }

            return str2.length();
        } else {
            if ((str2 == null) || (str2.length() == 0)) {
                return str1.length();
            }
        }

        int num = 0;
        int offset1 = 0;
        int offset2 = 0;
        int lcs = 0;
        int maxOffset = 5;

        // Walks both strings in step; on a mismatch it looks up to maxOffset characters ahead in
        // either string for the current character and shifts that string by the amount found.
        // Example "gmial" vs "gmail": g, m and the final l match, so lcs is 3 and the distance is
        // 5 - 3 = 2.
        while (
                (num + offset1 < str1.length()) &&
                        (num + offset2 < str2.length())) {

            if (str1.charAt(num + offset1) != str2.charAt(num + offset2)) {
                offset1 = 0;
                offset2 = 0;

                for (int i = 0; i < maxOffset; i++) {
                    if (num + i < str1.length() && str1.charAt(num + i) == str2.charAt(num)) {
                        offset1 = i;
                        break;
                    }
                    if (num + i < str2.length() && str1.charAt(num) == str2.charAt(num + i)) {
                        offset2 = i;
                        break;
                    }
                }
            } else {
                lcs++;
            }

            num++;
        }

        // Integer division floors, and lcs never exceeds the shorter length, so the result is
        // never negative.
        int avglen = (str1.length() + str2.length()) / 2;
        int res = (avglen - lcs);

        return res;
    }
}
