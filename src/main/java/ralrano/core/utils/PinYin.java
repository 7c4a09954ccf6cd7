/*
 * Converts text to toneless lower-case pinyin one char at a time, with no separator between
 * syllables. A null text goes through String.valueOf and comes back as the four letters null.
 */
package ralrano.core.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/** Pinyin of Chinese text (through pinyin4j); other characters stay as they are. */
public class PinYin {

    public static String getPinYin(String text) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            String[] py = null;
            try {
                // A char with several readings keeps only the first. A char with no reading (null
                // or an empty array), or one whose conversion throws, is appended as it is.
                py = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception ignored) {
            }
            sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(c));
        }
        return sb.toString();
    }
}
