/*
 * Reads the device's own line number and country from TelephonyManager, and formats numbers in
 * national form with libphonenumber. getCountryCode yields the upper-case region that
 * toLocalNumber takes; for example "+821099998888" with "KR" becomes "010-9999-8888".
 */
package net.brabevel.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class PhoneNumbers {

    // 본기의 전화번호, 알수 없거나 권한이 없으면 null
    public static String getOwnNumber(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = manager.getLine1Number();
            return TextUtils.isEmpty(number) ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }

    // SIM의 나라코드, 없으면 망의 나라코드, 없으면 기본 Locale의 나라코드
    public static String getCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = manager.getSimCountryIso();
        if (TextUtils.isEmpty(region))
            region = manager.getNetworkCountryIso();
        if (TextUtils.isEmpty(region))
            region = Locale.getDefault().getCountry();
        // If the SIM, the network and the default locale all give nothing, the result is an empty
        // string; otherwise a SIM value such as "kr" comes back as "KR".
        return region.toUpperCase(Locale.ROOT);
    }

    // 나라안 형식의 번호, 해석할수 없으면 받은 그대로
    public static String toLocalNumber(String number, String region) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }
}
