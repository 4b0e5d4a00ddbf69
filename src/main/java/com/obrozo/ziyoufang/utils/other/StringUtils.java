/*
 * Static string helpers: sizes with automatic unit scaling, random lowercase strings, extraction
 * of digit codes and error prefixes, an MD5-based string, stream reading and a charset round trip.
 * getNumberWithUnit chains the private helpers. maxPower counts how many steps the unit can still
 * climb in UNIT_Byte or UNIT_bit, power picks the step from powers of 1024, size divides, and
 * upgradeUnit names the resulting unit.
 */
package com.obrozo.ziyoufang.utils.other;

import android.util.Log;

import com.obrozo.ziyoufang.utils.ActivityString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils implements ActivityString {

    /**
     * @param oldLong orogin data's value
     * @param units   orogin data's units
     * @return new data with auto units
     */
    public static String getNumberWithUnit(long oldLong, String units) {
        String newString;
        // Values under 1024 keep the given unit unchecked, so 512 with "KB" gives "512KB".
        if (oldLong < 1024L) {
            newString = oldLong + units;
        } else {
            // With 1536 and "B", maxPower gives 3, power gives 1 and size gives 1.5, so the result
            // is "1.5KB". With "KB/s", 2048 gives "2.0MB/s", and the "/s" suffix is carried over
            // unchanged.
            int maxPower = maxPower(units);
            int upgradeTimes = power(oldLong, maxPower);
            float newSize = size(oldLong, upgradeTimes);
            DecimalFormat df = new DecimalFormat("0.0");//format to one decimal place.
            String formatSize = df.format(newSize);
            if (units.contains("/")) {
                String secondUnit = units.substring(units.indexOf("/"));
                units = units.replace(secondUnit, "");
                newString = formatSize + upgradeUnit(units, upgradeTimes) + secondUnit;
            } else {
                newString = formatSize + upgradeUnit(units, upgradeTimes);
            }
        }
        return newString;
    }

    /**
     * Finds the first i where the value is below 1024^i and returns i-1, so 5000000 gives 2.
     * Values beyond the ladder keep maxPower, so 2048 with "GB" prints as "2048.0GB".
     */
    private static int power(long oldLong, int maxPower) {
        int power = maxPower;
        for (int i = 1; i <= maxPower + 1; i++) {
            double numPow = Math.pow(1024.0, i);
            if (oldLong < numPow) {
                power = i - 1;
                break;
            }
        }
        return power;
    }

    private static float size(long oldLong, int upgradeTimes) {
        return (float) (oldLong / Math.pow(1024.0, upgradeTimes));
    }

    /**
     * Counts the units above the given one, ignoring any "/..." suffix: "B" gives 3, "MB" 1, "Gb"
     * 0. Names containing "B" are looked up in UNIT_Byte and all others in UNIT_bit. valueOf
     * throws IllegalArgumentException for an unknown name.
     */
    private static int maxPower(String units) {
        String tempU = units;
        if (units.contains("/")) tempU = units.substring(0, units.indexOf("/"));
        int maxPower;
        if (tempU.contains("B")) {
            UNIT_Byte byteUnit = UNIT_Byte.valueOf(tempU);
            maxPower = UNIT_Byte.values().length - byteUnit.ordinal() - 1;
        } else {
            UNIT_bit bitUnit = UNIT_bit.valueOf(tempU);
            maxPower = UNIT_bit.values().length - bitUnit.ordinal() - 1;
        }
        return maxPower;
    }

    private static String upgradeUnit(String units, int powers) {
        String newUnit;
        if (units.contains("B")) {
            UNIT_Byte unit_byte = UNIT_Byte.valueOf(units);
            int index = unit_byte.ordinal() + powers;
            // Holds the index at the last constant, GB or Gb.
            if (index >= 4) index = 3;
            newUnit = UNIT_Byte.values()[index].name();
        } else {
            UNIT_bit unit_bit = UNIT_bit.valueOf(units);
            int index = unit_bit.ordinal() + powers;
            if (index >= 4) index = 3;
            newUnit = UNIT_bit.values()[index].name();
        }
        return newUnit;
    }

    public static String getRandomString(int digit) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digit; i++) {
            // 97 plus 0..25 gives 'a' to 'z', with a new Random for each character.
            char abc = (char) (new Random().nextInt(26) + 97);
            sb.append(abc);
        }
        return sb.toString();
    }

    /**
     * Returns the first run of codeLen digits, or null when the input is null, empty or has none.
     * "code 1234567" with 6 gives "123456", because a longer run of digits also matches.
     */
    public static String getCode(String oldString, int codeLen) {
        String endCode = null;
        if (oldString == null || oldString.isEmpty()) return endCode;
        String pattern = String.format("([0-9]{%d})", codeLen);
        Pattern compile = Pattern.compile(pattern);
        Matcher matcher = compile.matcher(oldString);
        if (matcher.find()) endCode = matcher.group(1);
        return endCode;
    }

    public static String getMD5(String val) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md5.update(val.getBytes());
        byte[] digest = md5.digest();
        // getString turns the digest into text, not hex.
        return getString(digest);
    }

    /**
     * Returns null when nLength does not fit in an int or when reading fails. Otherwise it returns
     * the whole stream, and it closes both streams only on success.
     */
    public static byte[] readStream(InputStream inputStream, long nLength) {
        byte[] bytes = null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int nLen = (int) nLength;
        Log.i("xfy", "int:" + nLen + " long:" + nLength);
        if (nLength == nLen) {
            // nLength only sizes the chunk buffer (1024 when it is 0 or unknown). The whole stream
            // is read regardless.
            byte[] buffer = new byte[nLen > 0 ? nLen : 1024];
            int len;
            try {
                while ((len = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                outStream.close();
                inputStream.close();
                bytes = outStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Encodes as UTF-8 and decodes with the platform default charset. The text comes back
     * unchanged only where that default is UTF-8.
     */
    public static String toUTF8String(String str) {
        try {
            byte[] u8 = str.getBytes("UTF-8");
            return new String(u8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "-404 not found" gives " not found". The match must start at index 0 or 1, and replace then
     * removes every copy of that code.
     */
    public static String getErrorInfo(String errorInfo) {
        String pattern = "(-[0-9]{3})";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(errorInfo);
        String temp = "";
        if (m.find()) temp = m.group(1);
        if (!temp.isEmpty() && errorInfo.indexOf(temp) <= 1) errorInfo = errorInfo.replace(temp, "");
        return errorInfo;
    }

    /**
     * Appends each byte as a signed decimal with no separator, so the bytes -1 and 16 give "-116".
     */
    private static String getString(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            stringBuffer.append(bytes[i]);
        }
        return stringBuffer.toString();
    }
}
