/*
 * Singleton that turns Chinese characters into lowercase, toneless pinyin using one shared
 * pinyin4j output format.
 */
package com.dm.xiaoyuan666.view;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** 汉字转拼音，非汉字原样保留 */
public class CharacterParser {
	private static CharacterParser characterParser = new CharacterParser();
	private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static CharacterParser getInstance() {
		return characterParser;
	}

	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		// Each char is looked up on its own. A char with several readings uses only the first, and
		// a char with no reading, or one that hits a format error, is kept as is. Example: "张a"
		// gives "zhanga".
		for (char c : chs.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (py != null && py.length > 0) {
				buffer.append(py[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
