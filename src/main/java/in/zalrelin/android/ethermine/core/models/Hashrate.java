/*
 * Holds a hashrate in hashes per second and formats it with the largest unit it exceeds. The value
 * comes either as a raw number or as text such as "12.5 MH/s", which is scaled by its unit letter.
 */
package in.zalrelin.android.ethermine.core.models;

import android.annotation.SuppressLint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Hashrate {

    private static final long TERA = 1000L * 1000 * 1000 * 1000;
    private static final long GIGA = 1000 * 1000 * 1000;
    private static final long MEGA = 1000 * 1000;
    private static final long KILO = 1000;

    private double mOriginalValue;

    public Hashrate(String hashrate) {
        // Matches the first number and the word character after it. "12.5 MH/s" is lowercased to
        // "12.5 mh/s", giving 12.5 and "m", so 12500000 is stored. Any other letter, such as "h",
        // keeps the number unscaled, and text with no match leaves the value at 0.
        Matcher m = Pattern.compile("([\\d\\.]+)\\s*(\\w)").matcher(hashrate.toLowerCase());
        if (m.find()) {
            mOriginalValue = Double.parseDouble(m.group(1));
            switch (m.group(2)) {
                case "t": mOriginalValue *= TERA; break;
                case "g": mOriginalValue *= GIGA; break;
                case "m": mOriginalValue *= MEGA; break;
                case "k": mOriginalValue *= KILO; break;
            }
        }
    }

    public Hashrate(double hashrate) {
        mOriginalValue = hashrate;
    }

    public double getOriginalValue() {
        return mOriginalValue;
    }

    /**
     * The thresholds are strict, so exactly 1000 stays 1000.00 h/s while 1500 becomes 1.50 Kh/s.
     * getUnit uses the same thresholds, so the number and unit always agree.
     */
    public double getHashrate() {
        return mOriginalValue > TERA ? mOriginalValue / TERA :
                (mOriginalValue > GIGA ? mOriginalValue / GIGA :
                        (mOriginalValue > MEGA ? mOriginalValue / MEGA :
                                (mOriginalValue > KILO ? mOriginalValue / KILO : mOriginalValue)));
    }

    public String getUnit() {
        return mOriginalValue > TERA ? "Th/s" :
                (mOriginalValue > GIGA ? "Gh/s" :
                        (mOriginalValue > MEGA ? "Mh/s" :
                                (mOriginalValue > KILO ? "Kh/s" : "h/s")));
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("%.2f %s", getHashrate(), getUnit());
    }
}
