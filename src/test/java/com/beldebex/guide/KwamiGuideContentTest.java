/*
 * Checks that the bond numbers written on the guide's pages match the rules in KwamiBond: the
 * label of each percentage band and the friend and ally thresholds.
 */
package com.beldebex.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.bond.KwamiBond;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class KwamiGuideContentTest {
    /**
     * Finds the page whose first line is the heading, and fails with AssertionError when no page
     * has it.
     */
    private static String page(String heading) {
        for (String page : KwamiGuideContent.PAGES) {
            if (page.startsWith(heading + "\n")) {
                return page;
            }
        }
        throw new AssertionError("no page " + heading);
    }

    @Test
    void bondNumbersShownToPlayersMatchTheBondRules() {
        // Matches lines like "20-49%: label"; a band with one number, such as "100%: label", sets
        // high equal to low.
        Matcher band = Pattern.compile("(?m)^(\\d+)(?:-(\\d+))?%: (.+)$").matcher(page("Bonding"));
        int bands = 0;
        while (band.find()) {
            int low = Integer.parseInt(band.group(1));
            int high = band.group(2) == null ? low : Integer.parseInt(band.group(2));
            // Checks both ends of each band against the label KwamiBond gives for that percentage.
            assertEquals(band.group(3), KwamiBond.getRelationshipLabel(low), band.group());
            assertEquals(band.group(3), KwamiBond.getRelationshipLabel(high), band.group());
            bands++;
        }
        // Exactly five bands must be listed, so a missing or extra line fails the test.
        assertEquals(5, bands);
        assertTrue(page("Friend Perks").contains("At " + KwamiBond.FRIEND_THRESHOLD + "%,"));
        assertTrue(page("Kwagatama Bond").contains("At " + KwamiBond.ALLY_THRESHOLD + "%,"));
    }
}
