package net.brabevel.common;

/**
 * Character rules for the contact index and the contact search.
 */
public class CharUtils {

    private static final char HANGUL_FIRST = 0xAC00;
    private static final char HANGUL_LAST = 0xD7A3;
    // 한 초성이 차지하는 음절 수 (중성 21 x 종성 28)
    private static final int SYLLABLES_PER_INITIAL = 588;
    private static final char[] INITIALS = {'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
            'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};

    public static boolean isAlphabet(char c) {
        return isUpperCaseLetter(c) || isLowerCaseLetter(c);
    }

    // 이름에 조사단어가 입력된 그대로 들어있는지 검사
    public static boolean matches(String name, String query) {
        // A null name never matches. The query is compared exactly as given, with no case folding.
        return name != null && name.contains(query);
    }

    // 한글 음절인지 검사
    public static boolean isConvertible(char c) {
        return c >= HANGUL_FIRST && c <= HANGUL_LAST;
    }

    // 한글 음절의 초성
    public static char toIndexChar(char c) {
        // Only valid where isConvertible(c) holds. Example: '김' is 0xAE40, which is 576 past
        // 0xAC00, and 576 / 588 = 0, so the result is 'ㄱ'.
        return INITIALS[(c - HANGUL_FIRST) / SYLLABLES_PER_INITIAL];
    }

    public static boolean isUpperCaseLetter(char c) {
        return c >= 'A' && c <= 'Z';
    }

    public static boolean isLowerCaseLetter(char c) {
        return c >= 'a' && c <= 'z';
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    // ASCII 문장부호와 기호
    public static boolean isSymbol(char c) {
        // Printable ASCII from 0x21 to 0x7E that is neither a letter nor a digit. Space, DEL and
        // control characters are excluded.
        return c > ' ' && c < 0x7F && !isAlphabet(c) && !isDigit(c);
    }
}
