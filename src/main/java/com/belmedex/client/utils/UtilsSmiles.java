/*
 * Maps text emoticons such as ":-)" or "*LOL*" to Android drawable resource ids and turns those
 * ids into Drawables sized for display. A static initializer fills the alias map and a
 * display-order list of drawables. From these it builds two sorted key lists and one compiled
 * regex that matches any known emoticon in text. SmilesComparator ranks keys by where their
 * drawable sits in the display-order list, and both sorted lists are sorted with it. Callers read
 * the results through getSmilesArray, getAllSmilesKeys, sSmilesPattern, getDrawableId and
 * getDrawable; this class writes the shared state only while it is being initialized.
 */
package com.belmedex.client.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.belmedex.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilsSmiles {

    /**
     * Reused by every escapeSymbols call: it is created once over an empty string and reset to
     * each new input, so no input carries over between calls.
     */
    private static Matcher sEscapeSymbolsMatcher;
    /**
     * Alternation of every escaped key in sSortedKeys order, assigned once at the end of the
     * static initializer; it is public and non-final, so other classes can read it and also
     * reassign it.
     */
    public static Pattern sSmilesPattern;

    private static final String LOG_TAG = "UtilsSmiles";
    /**
     * Emoticon text to drawable resource id; many aliases point to the same drawable, so the
     * mapping is many-to-one.
     */
    private static final HashMap<String, Integer> sSmileMap;
    /**
     * One representative key per distinct drawable, in display order; filled by initSmilesArray.
     */
    private static ArrayList<String> sSortedSmiles;
    /**
     * Every key of sSmileMap in display order; makeEmoticonsPattern builds the regex from this
     * list.
     */
    private static ArrayList<String> sSortedKeys;

    // Display order of the smiley drawables
    private static final ArrayList<Integer> sSortArray;

    static {
        // Everything below runs once, when the class is first initialized, so every getter and the
        // comparator see fully built tables.
        sSmileMap = new HashMap<>();
        sSortArray = new ArrayList<>();

        // Lookups here are case-sensitive. Word keys are stored in upper case so that
        // getDrawableId's upper-case retry finds "*lol*" as "*LOL*". Map keys are unique, so
        // putting an existing key again would replace its drawable without warning.
        sSmileMap.put("*AFRAID*", R.drawable.smiley_afraid);
        sSmileMap.put("O:-)", R.drawable.smiley_angel);
        sSmileMap.put("O:)", R.drawable.smiley_angel);
        sSmileMap.put(">:o", R.drawable.smiley_angry);
        sSmileMap.put("*MAD*", R.drawable.smiley_angry);
        sSmileMap.put("=/", R.drawable.smiley_angry);
        sSmileMap.put(">=[", R.drawable.smiley_angry);
        sSmileMap.put("*AWAIT*", R.drawable.smiley_await);
        sSmileMap.put("*DRINK*", R.drawable.smiley_beer);
        sSmileMap.put("*BEER*", R.drawable.smiley_beer);
        sSmileMap.put("8-)", R.drawable.smiley_boss);
        sSmileMap.put("B-)", R.drawable.smiley_boss);
        sSmileMap.put("8)", R.drawable.smiley_boss);
        sSmileMap.put("B)", R.drawable.smiley_boss);
        sSmileMap.put("*CAKE*", R.drawable.smiley_cake);
        sSmileMap.put("*CASE*", R.drawable.smiley_case);
        sSmileMap.put("*BRIEFCASE*", R.drawable.smiley_case);
        sSmileMap.put("*BRAVO*", R.drawable.smiley_clap);
        sSmileMap.put("*CLAP*", R.drawable.smiley_clap);
        sSmileMap.put("=D>", R.drawable.smiley_clap);
        sSmileMap.put("*COFFEE*", R.drawable.smiley_coffee);
        sSmileMap.put("*SCRATCH*", R.drawable.smiley_confused);
        sSmileMap.put("^:-/", R.drawable.smiley_confused);
        sSmileMap.put(":'(", R.drawable.smiley_cry);
        sSmileMap.put(":-~(", R.drawable.smiley_cry);
        sSmileMap.put(":~(", R.drawable.smiley_cry);
        sSmileMap.put("*DANCE*", R.drawable.smiley_dance);
        sSmileMap.put("\\:D/", R.drawable.smiley_dance);
        sSmileMap.put("^(. .)^", R.drawable.smiley_dance);
        sSmileMap.put("(>..)>", R.drawable.smiley_dance);
        sSmileMap.put("~(o.o)~", R.drawable.smiley_dance);
        sSmileMap.put("*DOUBT*", R.drawable.smiley_doubt);
        sSmileMap.put("*FACEPALM*", R.drawable.smiley_facepalm);
        sSmileMap.put("@}->--", R.drawable.smiley_flower);
        sSmileMap.put("@}-:--", R.drawable.smiley_flower);
        sSmileMap.put("@>}--`---", R.drawable.smiley_flower);
        sSmileMap.put("*FLOWERS*", R.drawable.smiley_flower);
        sSmileMap.put("@-'-", R.drawable.smiley_flower);
        sSmileMap.put("*FUF*", R.drawable.smiley_fuf);
        sSmileMap.put("*HAPPY*", R.drawable.smiley_happy);
        sSmileMap.put("*IN LOVE*", R.drawable.smiley_hearts);
        sSmileMap.put("*INLOVE*", R.drawable.smiley_hearts);
        sSmileMap.put("(*_*)", R.drawable.smiley_hearts);
        sSmileMap.put("*HI*", R.drawable.smiley_hey);
        sSmileMap.put("*PREVED*", R.drawable.smiley_hey);
        sSmileMap.put("*PRIVET*", R.drawable.smiley_hey);
        sSmileMap.put("*HELLO*", R.drawable.smiley_hey);
        sSmileMap.put(":-*", R.drawable.smiley_kiss);
        sSmileMap.put(":*", R.drawable.smiley_kiss);
        sSmileMap.put("*KISSING*", R.drawable.smiley_kiss);
        sSmileMap.put("*KISS*", R.drawable.smiley_kiss);
        sSmileMap.put("(-}{-)", R.drawable.smiley_kiss);
        sSmileMap.put(":-D", R.drawable.smiley_laugh);
        sSmileMap.put(":D", R.drawable.smiley_laugh);
        sSmileMap.put("*LOL*", R.drawable.smiley_laugh);
        sSmileMap.put("XD", R.drawable.smiley_laugh);
        sSmileMap.put("=^D", R.drawable.smiley_laugh);
        sSmileMap.put(":'D", R.drawable.smiley_laugh);
        sSmileMap.put("*MONEY*", R.drawable.smiley_money);
        sSmileMap.put("*OK*", R.drawable.smiley_ok);
        sSmileMap.put("*PARTY*", R.drawable.smiley_party);
        sSmileMap.put("*DISCO*", R.drawable.smiley_party);
        sSmileMap.put(":-(", R.drawable.smiley_sad);
        sSmileMap.put(":(", R.drawable.smiley_sad);
        sSmileMap.put(":-[", R.drawable.smiley_shy);
        sSmileMap.put(":[", R.drawable.smiley_shy);
        sSmileMap.put(":-!", R.drawable.smiley_sick);
        sSmileMap.put(":!", R.drawable.smiley_sick2);
        sSmileMap.put("*SLEEPY*", R.drawable.smiley_sleepy);
        sSmileMap.put("*LAZY*", R.drawable.smiley_sleepy);
        sSmileMap.put("*TIRED*", R.drawable.smiley_sleepy);
        sSmileMap.put("*SMART*", R.drawable.smiley_smart);
        sSmileMap.put(":-)", R.drawable.smiley_smile);
        sSmileMap.put(":)", R.drawable.smiley_smile);
        sSmileMap.put("=)", R.drawable.smiley_smile);
        sSmileMap.put("*SPY*", R.drawable.smiley_spy);
        sSmileMap.put("=-O", R.drawable.smiley_surprised);
        sSmileMap.put("=O", R.drawable.smiley_surprised);
        sSmileMap.put("*SUSPICIOUS*", R.drawable.smiley_suspicious);
        sSmileMap.put("*DISLIKE*", R.drawable.smiley_thumbdown);
        sSmileMap.put("*LIKE*", R.drawable.smiley_thumbup);
        sSmileMap.put(":-P", R.drawable.smiley_tongue);
        sSmileMap.put(":P", R.drawable.smiley_tongue);
        sSmileMap.put("*VAULT*", R.drawable.smiley_vault);
        sSmileMap.put(";-)", R.drawable.smiley_wink);
        sSmileMap.put(";)", R.drawable.smiley_wink);
        sSmileMap.put(":-X", R.drawable.smiley_zipped);
        sSmileMap.put(":X", R.drawable.smiley_zipped);

        sSmileMap.put("*BROKENHEART*", R.drawable.smiley_broken_heart);
        sSmileMap.put("(U)", R.drawable.smiley_broken_heart);
        sSmileMap.put("*CLOSEDEYES*", R.drawable.smiley_closed_eyes);
        sSmileMap.put("(-_-)", R.drawable.smiley_closed_eyes);
        sSmileMap.put("-_-", R.drawable.smiley_closed_eyes);
        sSmileMap.put("*EVIL*", R.drawable.smiley_evil);
        sSmileMap.put(">:)", R.drawable.smiley_evil);
        sSmileMap.put(">:~>", R.drawable.smiley_evil);
        sSmileMap.put(">:{)>", R.drawable.smiley_evil);
        sSmileMap.put("*FACEPUNCH*", R.drawable.smiley_facepunch);
        sSmileMap.put("*FIRE*", R.drawable.smiley_fire);
        sSmileMap.put("*GIFT*", R.drawable.smiley_gift);
        sSmileMap.put("(g)", R.drawable.smiley_gift);
        sSmileMap.put("*GUN*", R.drawable.smiley_gun);
        sSmileMap.put("*PISTOL*", R.drawable.smiley_gun);
        sSmileMap.put("*HEART*", R.drawable.smiley_heart);
        sSmileMap.put("*HEARTEYES*", R.drawable.smiley_heart_eyes);
        sSmileMap.put("*IDEA*", R.drawable.smiley_idea);
        sSmileMap.put("*LAMP*", R.drawable.smiley_idea);
        sSmileMap.put(":-?", R.drawable.smiley_idea);
        sSmileMap.put("*-)", R.drawable.smiley_idea);
        sSmileMap.put("*ILL*", R.drawable.smiley_ill);
        sSmileMap.put("*SICK*", R.drawable.smiley_ill);
        sSmileMap.put(":-&", R.drawable.smiley_ill);
        sSmileMap.put("+o(", R.drawable.smiley_ill);
        sSmileMap.put("*JOY*", R.drawable.smiley_joy);
        sSmileMap.put("(^_^)", R.drawable.smiley_joy);
        sSmileMap.put("^_^", R.drawable.smiley_joy);
        sSmileMap.put("*CRYING*", R.drawable.smiley_loudly_crying);
        sSmileMap.put(":_(", R.drawable.smiley_loudly_crying);
        sSmileMap.put("T_T", R.drawable.smiley_loudly_crying);
        sSmileMap.put(";_;", R.drawable.smiley_loudly_crying);
        sSmileMap.put(";-;", R.drawable.smiley_loudly_crying);
        sSmileMap.put(":\"-(", R.drawable.smiley_loudly_crying);
        sSmileMap.put("='(", R.drawable.smiley_loudly_crying);
        sSmileMap.put("8:::(", R.drawable.smiley_loudly_crying);
        sSmileMap.put("i_i", R.drawable.smiley_loudly_crying);
        sSmileMap.put(":*(", R.drawable.smiley_loudly_crying);
        sSmileMap.put("T^T", R.drawable.smiley_loudly_crying);
        sSmileMap.put(":..[", R.drawable.smiley_loudly_crying);
        sSmileMap.put("*MARTINI*", R.drawable.smiley_martini);
        sSmileMap.put("(d)", R.drawable.smiley_martini);
        sSmileMap.put("|>--|", R.drawable.smiley_martini);
        sSmileMap.put("*NOTES*", R.drawable.smiley_notes);
        sSmileMap.put("(8)", R.drawable.smiley_notes);
        sSmileMap.put("*PAPER*", R.drawable.smiley_spy);
        sSmileMap.put("*PENSIVE*", R.drawable.smiley_pensive);
        sSmileMap.put("*PRAY*", R.drawable.smiley_pray);
        sSmileMap.put("_/\\_", R.drawable.smiley_pray);
        sSmileMap.put("*QUESTION*", R.drawable.smiley_question_mark);
        sSmileMap.put("*RAINING*", R.drawable.smiley_raining);
        sSmileMap.put("*RELAXED*", R.drawable.smiley_relaxed);
        sSmileMap.put("*SCREAM*", R.drawable.smiley_scream);
        sSmileMap.put(":-@", R.drawable.smiley_scream);
        sSmileMap.put("*SMIRK*", R.drawable.smiley_smirk);
        sSmileMap.put(":-1", R.drawable.smiley_smirk);
        sSmileMap.put("*SNOW*", R.drawable.smiley_snow);
        sSmileMap.put("*SPORT*", R.drawable.smiley_sport);
        sSmileMap.put("*STAR*", R.drawable.smiley_star);
        sSmileMap.put("(*)", R.drawable.smiley_star);
        sSmileMap.put("*STOP*", R.drawable.smiley_stop);
        sSmileMap.put("*STRONG*", R.drawable.smiley_strong);
        sSmileMap.put("*SUNNY*", R.drawable.smiley_sunny);
        sSmileMap.put("(#)", R.drawable.smiley_sunny);
        sSmileMap.put("((o))", R.drawable.smiley_sunny);
        sSmileMap.put("*SWEAT*", R.drawable.smiley_sweat);
        sSmileMap.put("*TRIUMPH*", R.drawable.smiley_triumph);
        sSmileMap.put("*UNAMUSED*", R.drawable.smiley_unamused);
        sSmileMap.put("*VICTORY*", R.drawable.smiley_v_sign);
        sSmileMap.put("*V*", R.drawable.smiley_v_sign);
        sSmileMap.put("*WEARY*", R.drawable.smiley_weary);
        sSmileMap.put("*YUM*", R.drawable.smiley_yum_yum);

        // A drawable's index in this list is its rank for SmilesComparator, so moving a line here
        // reorders both getSmilesArray and the regex alternatives. A drawable left out of this
        // list ranks as index 0, level with smiley_smile.
        sSortArray.add(R.drawable.smiley_smile);
        sSortArray.add(R.drawable.smiley_laugh);
        sSortArray.add(R.drawable.smiley_joy);
        sSortArray.add(R.drawable.smiley_tongue);
        sSortArray.add(R.drawable.smiley_wink);
        sSortArray.add(R.drawable.smiley_boss);
        sSortArray.add(R.drawable.smiley_party);
        sSortArray.add(R.drawable.smiley_hearts);
        sSortArray.add(R.drawable.smiley_heart_eyes);
        sSortArray.add(R.drawable.smiley_yum_yum);
        sSortArray.add(R.drawable.smiley_relaxed);
        sSortArray.add(R.drawable.smiley_smirk);
        sSortArray.add(R.drawable.smiley_surprised);
        sSortArray.add(R.drawable.smiley_smart);
        sSortArray.add(R.drawable.smiley_spy);
        sSortArray.add(R.drawable.smiley_shy);
        sSortArray.add(R.drawable.smiley_angel);
        sSortArray.add(R.drawable.smiley_sweat);
        sSortArray.add(R.drawable.smiley_await);
        sSortArray.add(R.drawable.smiley_sleepy);
        sSortArray.add(R.drawable.smiley_afraid);
        sSortArray.add(R.drawable.smiley_angry);
        sSortArray.add(R.drawable.smiley_evil);
        sSortArray.add(R.drawable.smiley_sport);
        sSortArray.add(R.drawable.smiley_sad);
        sSortArray.add(R.drawable.smiley_sick);
        sSortArray.add(R.drawable.smiley_sick2);
        sSortArray.add(R.drawable.smiley_suspicious);
        sSortArray.add(R.drawable.smiley_zipped);
        sSortArray.add(R.drawable.smiley_question_mark);
        sSortArray.add(R.drawable.smiley_unamused);
        sSortArray.add(R.drawable.smiley_pensive);
        sSortArray.add(R.drawable.smiley_ill);
        sSortArray.add(R.drawable.smiley_weary);
        sSortArray.add(R.drawable.smiley_cry);
        sSortArray.add(R.drawable.smiley_loudly_crying);
        sSortArray.add(R.drawable.smiley_happy);
        sSortArray.add(R.drawable.smiley_triumph);
        sSortArray.add(R.drawable.smiley_closed_eyes);
        sSortArray.add(R.drawable.smiley_confused);
        sSortArray.add(R.drawable.smiley_doubt);
        sSortArray.add(R.drawable.smiley_facepalm);
        sSortArray.add(R.drawable.smiley_fuf);
        sSortArray.add(R.drawable.smiley_hey);
        sSortArray.add(R.drawable.smiley_ok);
        sSortArray.add(R.drawable.smiley_dance);
        sSortArray.add(R.drawable.smiley_scream);
        sSortArray.add(R.drawable.smiley_v_sign);
        sSortArray.add(R.drawable.smiley_clap);
        sSortArray.add(R.drawable.smiley_thumbup);
        sSortArray.add(R.drawable.smiley_thumbdown);
        sSortArray.add(R.drawable.smiley_facepunch);
        sSortArray.add(R.drawable.smiley_strong);
        sSortArray.add(R.drawable.smiley_pray);
        sSortArray.add(R.drawable.smiley_stop);
        sSortArray.add(R.drawable.smiley_cake);
        sSortArray.add(R.drawable.smiley_coffee);
        sSortArray.add(R.drawable.smiley_beer);
        sSortArray.add(R.drawable.smiley_martini);
        sSortArray.add(R.drawable.smiley_flower);
        sSortArray.add(R.drawable.smiley_kiss);
        sSortArray.add(R.drawable.smiley_gift);
        sSortArray.add(R.drawable.smiley_heart);
        sSortArray.add(R.drawable.smiley_broken_heart);
        sSortArray.add(R.drawable.smiley_case);
        sSortArray.add(R.drawable.smiley_idea);
        sSortArray.add(R.drawable.smiley_money);
        sSortArray.add(R.drawable.smiley_vault);
        sSortArray.add(R.drawable.smiley_fire);
        sSortArray.add(R.drawable.smiley_gun);
        sSortArray.add(R.drawable.smiley_notes);
    sSortArray.add(R.drawable.smiley_sunny);
        sSortArray.add(R.drawable.smiley_star);
        sSortArray.add(R.drawable.smiley_raining);
        sSortArray.add(R.drawable.smiley_snow);

        // Order matters here. Both init methods sort with SmilesComparator, which reads sSmileMap
        // and sSortArray, so both tables must be filled first. makeEmoticonsPattern reads
        // sSortedKeys and escapes through sEscapeSymbolsMatcher, so it must run after
        // initAllSmilesKeys and after the matcher is created.
        checkSmiles();
        initSmilesArray();
        initAllSmilesKeys();
        sEscapeSymbolsMatcher = Pattern.compile("([^a-zA-Z0-9])").matcher("");
        sSmilesPattern = makeEmoticonsPattern();
    }

    @NonNull
    public static ArrayList<String> getSmilesArray() {
        // Returns the shared list itself rather than a copy, so a caller that modifies it changes
        // what every later caller sees.
        return sSortedSmiles;
    }

    // One key per distinct drawable, in display order
    private static void initSmilesArray() {
        // HashMap iteration order is unspecified. The alias kept for a drawable (for smiley_boss,
        // one of "8-)", "B-)", "8)" or "B)") is whichever the map yields first; the sort below
        // fixes only the order of the drawables.
        sSortedSmiles = new ArrayList<>();
        ArrayList<Integer> drawables = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : sSmileMap.entrySet()) {
            // The linear contains check keeps the first key met for each drawable and skips all of
            // its later aliases.
            if (!drawables.contains(entry.getValue())) {
                sSortedSmiles.add(entry.getKey());
                drawables.add(entry.getValue());
            }
        }
        // Collections.sort is stable, so keys of equal rank keep their iteration order. With one
        // key per drawable, ties here occur only between smiley_smile and drawables absent from
        // sSortArray, all of which rank 0.
        Collections.sort(sSortedSmiles, new SmilesComparator());

    }

    // Backslash-escapes every non-alphanumeric character for use in a regex
    private static String escapeSymbols(String s) {
        // Each non-alphanumeric character is captured as group 1 and replaced by a backslash
        // followed by itself. So ":-)" becomes "\:\-\)" and "*IN LOVE*" becomes "\*IN\ LOVE\*",
        // and the regex treats every symbol literally. The replacement needs four backslashes in
        // source: two for the string literal and two because replaceAll also treats a backslash as
        // an escape.
        return sEscapeSymbolsMatcher.reset(s).replaceAll("\\\\$1");
    }

    /**
     * At each text position the regex tries the alternatives left to right and takes the first
     * that matches, so list order rather than key length decides between keys that share a prefix.
     * For example, smiley_loudly_crying precedes smiley_kiss in sSortArray, so ":*(" comes before
     * ":*" and the text ":*(" matches whole; with the opposite order it would match ":*" and leave
     * "(".
     */
    private static Pattern makeEmoticonsPattern() {
        ArrayList<String> rawEmotionsList = getAllSmilesKeys();
        String patternRegEx = "";
        for (String emotion : rawEmotionsList) {
            // "|" goes only between alternatives, never before the first one.
            if (!patternRegEx.isEmpty()) {
                patternRegEx += "|";
            }
            patternRegEx += escapeSymbols(emotion);
        }
        return Pattern.compile(patternRegEx);
    }

    @NonNull
    public static ArrayList<String> getAllSmilesKeys() {
        // Also the shared list; the pattern was compiled from it during class initialization, so
        // changing it afterwards does not change sSmilesPattern.
        return sSortedKeys;
    }

    private static void initAllSmilesKeys() {
        sSortedKeys = new ArrayList<>(sSmileMap.keySet());
        Collections.sort(sSortedKeys, new SmilesComparator());
    }

    /**
     * Returns 0 when no drawable is found, and getDrawable treats 0 as "no drawable", so the two
     * calls can be chained without a check.
     */
    public static int getDrawableId(@NonNull String smile) {
        int result = 0;
        if (Utils.checkString(smile)) {
            if (sSmileMap.containsKey(smile)) {
                // The exact lookup runs first, which is what matches keys containing lower-case
                // letters such as "(g)" or "i_i".
                result = sSmileMap.get(smile);
            } else {
                // Upper-case retry: "*lol*" becomes "*LOL*" and "xd" becomes "XD", both resolving
                // to smiley_laugh. A string that passes Utils.checkString but matches neither form
                // returns 0 without logging.
                if (sSmileMap.containsKey(smile.toUpperCase())) {
                    result = sSmileMap.get(smile.toUpperCase());
                }
            }
        } else {
            // The log is written only when Utils.checkString rejects the input, not when a lookup
            // misses.
            Log.d(LOG_TAG, "Smiley not found " + smile);
        }
        return result;
    }

    /**
     * Returns null for ids of zero or below, when ContextCompat yields null, and when loading
     * throws. Any exception is printed and swallowed, so callers must handle null rather than
     * catch anything.
     */
    @Nullable
    public static Drawable getDrawable(@NonNull Context context, int drawableId) {
        Drawable result = null;
        if (drawableId > 0) {
            try {
                result = ContextCompat.getDrawable(context, drawableId);
                if (result != null) {
                    // A Drawable's bounds start as an empty rectangle, so without this it would
                    // draw at zero size wherever it is drawn by its bounds. Using the intrinsic
                    // width and height keeps the resource's own dimensions.
                    result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ;
        }
        return result;
    }

    static void checkSmiles() {
    }


    // Orders smiley keys by the position of their drawable in sSortArray
    public static class SmilesComparator implements Comparator<String> {

        /**
         * Example: ":)" maps to smiley_smile at index 0 and "*LOL*" to smiley_laugh at index 1, so
         * the result is negative and ":)" sorts first. Two aliases of one drawable compare as
         * equal.
         */
        @Override
        public int compare(String m1, String m2) {
            // A key absent from sSmileMap keeps id 0 for the position lookup below.
            Integer first = 0;
            Integer second = 0;

            if (sSmileMap.containsKey(m1)) {
                first = sSmileMap.get(m1);
            }
            if (sSmileMap.containsKey(m2)) {
                second = sSmileMap.get(m2);
            }

            // Boxed ids are compared with equals inside contains and indexOf, so equal ids are
            // found even when they are different Integer objects. An id missing from sSortArray
            // gets position 0, so unknown keys rank together with smiley_smile at the front.
            Integer pos1 = sSortArray.contains(first) ? sSortArray.indexOf(first) : 0;
            Integer pos2 = sSortArray.contains(second) ? sSortArray.indexOf(second) : 0;

            // Lower position in sSortArray sorts first.
            return pos1.compareTo(pos2);
        }

    }

}
