package org.pingyin;

import com.sybetia.dalusi.gson.bean.LawyerItem;

import java.util.Comparator;

/**
 * Orders lawyers by name in pinyin order (see LanguageComparator_CN); a missing name sorts as
 * an empty one, first.
 */
public class LawyerComparator_CN implements Comparator<LawyerItem> {

    private final LanguageComparator_CN nameComparator = new LanguageComparator_CN();

    @Override
    public int compare(LawyerItem lhs, LawyerItem rhs) {
        return nameComparator.compare(nameOf(lhs), nameOf(rhs));
    }

    private static String nameOf(LawyerItem item) {
        return item.getLawyerName() == null ? "" : item.getLawyerName();
    }
}
