/*
 * Normalizes comma-separated phone number strings for the Philippine +639 mobile form. Each entry
 * of 11 or more characters is stripped to digits and plus signs, then a leading 09, 639 or 00639
 * is rewritten to +639. Shorter entries pass through unchanged.
 */
package com.lordelio.android.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneUtils {
    public static String formatNumber(String number) {
        if(number!=null) {
            String[] numbers = number.split(",");
            int length = numbers.length;
            for (int i = 0; i < length; i++) {
                if (numbers[i].length() >= 11) {
                    // Example: "0917-123-4567" cleans to "09171234567", then becomes
                    // "+639171234567". Once an entry starts with "+", the later ^639 and ^00639
                    // patterns no longer match it.
                    numbers[i] = cleanUpNumber(numbers[i])
                            .replaceFirst("^09", "+639")
                            .replaceFirst("^639", "+639")
                            .replaceFirst("^00639", "+639");
                }
            }
            return TextUtils.join(",", numbers);
        }else{
            return null;
        }
    }

    public static String cleanUpNumber(String input){
        String text = "0123456789+";
        String output = "";

        for (int i = 0; i < input.length(); i++) {
            if (text.indexOf(input.charAt(i)) >= 0) {
                output+=input.charAt(i);
            }
        }
        return  output;
    }

    public static boolean isPhoneNumber(String str){
        // Accepts an optional leading plus, then digits, then an optional dot and more digits;
        // spaces or dashes fail.
        return str.matches("(\\+)?\\d+(\\.\\d+)?");
    }

    public static boolean isValidNumberForSyncing(String str){
        return  str.matches("^[0-9+ ()-]+$");
    }


    public static List<String> formatNumbers(List<String> numbers) {
        List<String> list = new ArrayList<>();
        for(String number:numbers){
            list.add(formatNumber(number));
        }
        return  list;
    }

    public static boolean isPHMobile(String username) {
        final String formattedUsername = formatNumber(username);
        // A single formatted number such as "+639171234567" has exactly 13 characters, so it
        // passes; a comma-joined list is longer and fails.
        return formattedUsername.length() == 13 && formattedUsername.startsWith("+63");
    }
}
