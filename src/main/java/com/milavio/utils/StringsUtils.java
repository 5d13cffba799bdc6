package com.milavio.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;

import com.milavio.R;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.SettingsLogic;

public class StringsUtils {

    /**
     * Compares dotted version numbers part by part, a missing part counting as 0: 1 when version1
     * is newer, -1 when older, 0 when equal. "1.10" is newer than "1.9", "2" equals "2.0".
     */
    public static Integer versionCompare(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int part1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int part2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
            if (part1 != part2) {
                return Integer.signum(part1 - part2);
            }
        }
        return 0;
    }

    /**
     * The leading digits of a part, so "3-beta" counts as 3 and a part without digits as 0.
     */
    private static int parseVersionPart(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    public static boolean isEditTextEmpty(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }

    public static String capitalizeString(String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        return Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }

    /**
     * Puts the span on the first occurrence of subtext in text; text without it gets no span.
     */
    public static void setSubtextSpan(SpannableStringBuilder builder, String text, String subtext, ClickableSpan span) {
        int start = text.indexOf(subtext);
        if (start > -1) {
            builder.setSpan(span, start, start + subtext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public static void onPrivacyPolicyClick(Context context) {
        LoginLogic.getInstance().onPrivacyPolicyClick(context);
    }

    public static void onCCPAClick(Context context) {
        SettingsLogic.openWebPage(context, R.string.ccpa_notice_url, R.string.CCPA_Notice);
    }
}
