/*
 * Orders PhoneModel entries by comparing their sort letters as strings, puts every "#" entry after
 * all others, and treats two "#" entries as equal.
 */
package com.dm.xiaoyuan666.view;

import com.dm.xiaoyuan666.entity.PhoneModel;

import java.util.Comparator;

/** 按首字母排序，'#' 排在最后 */
public class PinyinComparator implements Comparator<PhoneModel> {

	@Override
	public int compare(PhoneModel o1, PhoneModel o2) {
		boolean h1 = "#".equals(o1.getSortLetters());
		boolean h2 = "#".equals(o2.getSortLetters());
		if (h1 || h2) {
			return h1 == h2 ? 0 : (h1 ? 1 : -1);
		}
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
