package org.pingyin;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.Comparator;

/**
 * Orders strings the way a Chinese reader expects: Chinese characters by their pinyin,
 * mixed with Latin letters by spelling and case-blind, e.g. "阿", "b", "陈", "Z"; every other
 * character (digits, signs, "#") comes after the letters. Strings are compared character by
 * character, and a string that is the start of another comes first.
 */
public class LanguageComparator_CN implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        int length = Math.min(lhs.length(), rhs.length());
        for (int i = 0; i < length; i++) {
            int result = compare(lhs.charAt(i), rhs.charAt(i));
            if (result != 0) {
                return result;
            }
        }
        return lhs.length() - rhs.length();
    }

    private int compare(char lhs, char rhs) {
        if (lhs == rhs) {
            return 0;
        }
        String left = spell(lhs);
        String right = spell(rhs);
        if (left != null && right != null) {
            int result = left.compareTo(right);
            // same reading (or the same letter in two cases): keep a fixed order by code
            return result != 0 ? result : lhs - rhs;
        }
        if (left != null) {
            return -1;
        }
        if (right != null) {
            return 1;
        }
        return lhs - rhs;
    }

    /**
     * The first pinyin reading of a Chinese character with its tone number ("zhang1"), a Latin
     * letter in lower case, or null for any other character.
     */
    private String spell(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toLowerCase(c));
        }
        String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
        return readings == null || readings.length == 0 ? null : readings[0];
    }
}
