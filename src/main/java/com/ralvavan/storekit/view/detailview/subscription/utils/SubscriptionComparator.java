/*
 * Orders subscription products by the length of their interval: compare turns each product's
 * interval string into days with getIntervalInDays and puts the shorter one first. INTERVAL is the
 * only type, and the default branch sorts any other value the same way.
 */
package com.ralvavan.storekit.view.detailview.subscription.utils;

import android.content.Context;

import com.ralvavan.dp.kioskkit.model.Product;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders subscription offers; by interval, an interval being "N unit" (7 days, 1 month, 1 season, 1 year ...).
 */
public class SubscriptionComparator implements Comparator<Product> {

    private final SubscriptionComparatorType _type;

    public SubscriptionComparator(Context context, SubscriptionComparatorType type) {
        _type = type;
    }

    @Override
    public int compare(Product first, Product second) {
        switch (_type) {
            case INTERVAL:
            default:
                int firstDays = getIntervalInDays(first.getSubscriptionInterval());
                int secondDays = getIntervalInDays(second.getSubscriptionInterval());
                // Comparing instead of subtracting keeps the sign right when one side is
                // Integer.MAX_VALUE.
                return firstDays < secondDays ? -1 : (firstDays == secondDays ? 0 : 1);
        }
    }

    /**
     * @return the length of an interval in days, or Integer.MAX_VALUE when it cannot be read
     */
    static int getIntervalInDays(String interval) {
        // An unreadable interval gets Integer.MAX_VALUE, so it sorts after the readable ones, and
        // all unreadable intervals compare as equal.
        if (interval == null) {
            return Integer.MAX_VALUE;
        }
        // Exactly two words are needed, a count and a unit: "3 Months" becomes [3, months].
        String[] parts = interval.trim().toLowerCase(Locale.US).split("\\s+");
        if (parts.length != 2) {
            return Integer.MAX_VALUE;
        }
        int count;
        try {
            count = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
        String unit = parts[1];
        // Units match by prefix, so singular and plural both work. Months count as 30 days,
        // seasons as 91 and years as 365, so "1 season" gives 91 and sorts after "2 months" at 60.
        if (unit.startsWith("day")) {
            return count;
        } else if (unit.startsWith("week")) {
            return count * 7;
        } else if (unit.startsWith("month")) {
            return count * 30;
        } else if (unit.startsWith("season")) {
            return count * 91;
        } else if (unit.startsWith("year")) {
            return count * 365;
        }
        return Integer.MAX_VALUE;
    }
}
