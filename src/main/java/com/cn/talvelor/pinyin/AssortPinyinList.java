package com.cn.talvelor.pinyin;

import com.sybetia.dalusi.gson.bean.LawyerItem;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Groups lawyers under the initial of their name: "A" to "Z" from the pinyin of a Chinese first
 * character or from a Latin first letter, "#" for anything else.
 */
public class AssortPinyinList {

    private HashList hashList = new HashList();

    public HashList getHashList() {
        return hashList;
    }

    /**
     * The group key of a name, e.g. "张三" gives "Z", "lee" gives "L", "3M" and an empty name
     * give "#".
     */
    public String getFirstChar(String value) {
        if (value == null || value.length() == 0) {
            return "#";
        }
        char c = value.charAt(0);
        String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
        if (readings != null && readings.length > 0) {
            c = readings[0].charAt(0);
        }
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        return "#";
    }

    /**
     * The groups, each a key and the lawyers under it. Keys keep the order in which they were
     * first met until sortKeyComparator orders them.
     */
    public class HashList {
        private final List<String> keys = new ArrayList<String>();
        private final HashMap<String, List<LawyerItem>> values = new HashMap<String, List<LawyerItem>>();

        public void add(LawyerItem item) {
            String key = getFirstChar(item.getLawyerName());
            List<LawyerItem> group = values.get(key);
            if (group == null) {
                group = new ArrayList<LawyerItem>();
                values.put(key, group);
                keys.add(key);
            }
            group.add(item);
        }

        /**
         * Number of groups.
         */
        public int size() {
            return keys.size();
        }

        public void sortKeyComparator(Comparator<String> comparator) {
            Collections.sort(keys, comparator);
        }

        /**
         * Position of the group with this key, or -1 when no lawyer falls under it.
         */
        public int indexOfKey(String key) {
            return keys.indexOf(key);
        }

        /**
         * The lawyers of one group, as a live list: sorting it orders the group.
         */
        public List<LawyerItem> getValueListIndex(int groupIndex) {
            return values.get(keys.get(groupIndex));
        }

        public LawyerItem getValueIndex(int groupIndex, int childIndex) {
            return getValueListIndex(groupIndex).get(childIndex);
        }
    }
}
