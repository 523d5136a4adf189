/*
 * Checks strings against fixed formats with whole-string regular expressions and length limits,
 * rejecting null or empty input first.
 */
package bravevex.lonicera.util2;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 验证器，可验证数据的合法性
 */
public abstract class Validator {

    /**
     * @param code 要验证的字符串
     * @return 当字符串由六位0~9的数字组成时验证通过
     */
    public static boolean isSixDigitCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        return Pattern.matches("[0-9]{6}", code);
    }

    /**
     * @param email 电子邮箱
     * @return 判断email是不是合法的邮箱地址
     */
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        int len = email.length();
        if (len < 6 || len > 64) {
            return false;
        }
        return Pattern.matches("[a-zA-Z0-9_\\-\\.]+@\\w+(\\.\\w{1,10})+", email);
    }

    /**
     * @param password 密码
     * @return 密码长度大于等于6且小于等于16的时候返回true，否则返回false
     */
    public static boolean isValidPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        int len = password.length();
        // Length counts UTF-16 units, so a character outside the basic plane counts as two.
        return len >= 6 && len <= 16;
    }
}
