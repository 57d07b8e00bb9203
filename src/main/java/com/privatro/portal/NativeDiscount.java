/*
 * Checks a discount type and value into a canonical {type, value} object and applies it to cent
 * amounts with BigDecimal. amount checks any discount in a payload again through normalized, so
 * stored and entered discounts follow the same rules; label only formats the text.
 */
package com.privatro.portal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

/** Strict item-discount normalization and pricing. */
final class NativeDiscount {
    static JSONObject normalized(String type, String raw) throws Exception {
        // "none" ignores raw and always stores value "0".
        if(type.equals("none")) return NativeData.obj("type","none","value","0");
        if(!type.equals("percent") && !type.equals("amount")) throw new Exception("Choose a discount type.");
        BigDecimal value;
        try { value = new BigDecimal(raw); } catch(Exception ignored){ throw new Exception("Enter a valid discount value."); }
        // Zero is allowed; the caps are 100 for percent and 100,000,000 for amount.
        BigDecimal max = new BigDecimal(type.equals("percent") ? "100" : "100000000");
        // Scale is measured after stripping zeros, so "12.50" passes as 12.5 while "1.005" fails.
        if(value.signum() < 0 || value.compareTo(max) > 0 || value.stripTrailingZeros().scale() > 2)
            throw new Exception("Use a positive discount with up to two decimal places; percentages cannot exceed 100%.");
        // toPlainString keeps exponent notation out of the stored value.
        return NativeData.obj("type",type,"value",value.toPlainString());
    }

    /** Applies the item discount to an amount in cents; NaN when the discount is invalid or exceeds the amount. */
    static double amount(JSONObject payload, double raw) {
        if (!Double.isFinite(raw)) return Double.NaN;
        // An absent or null discount leaves the amount unchanged; a non-object discount reads as
        // type "", which normalized rejects, giving NaN.
        if (!payload.has("discount") || payload.isNull("discount")) return raw;
        try {
            JSONObject discount = normalized(NativeData.text(NativeData.object(payload, "discount"), "type"), NativeData.text(NativeData.object(payload, "discount"), "value"));
            BigDecimal value = new BigDecimal(NativeData.text(discount, "value"));
            // A zero discount returns raw before the sign check, so even zero or negative amounts
            // pass through.
            if (value.signum() == 0) return raw;
            if (raw <= 0) return Double.NaN;
            // Percent takes raw times value over 100; an amount discount is in dollars moved to
            // cents. 10% of 12345 is 1234.5, rounded HALF_UP to 1235, leaving 11110; "5.25"
            // deducts 525.
            BigDecimal off = NativeData.text(discount, "type").equals("percent")
                ? BigDecimal.valueOf(raw).multiply(value).movePointLeft(2)
                : value.movePointRight(2);
            double deducted = off.setScale(0, RoundingMode.HALF_UP).doubleValue();
            // A deduction equal to the amount gives 0; only a larger one gives NaN.
            if (deducted > raw) return Double.NaN;
            return raw - deducted;
        } catch (Exception ignored) { return Double.NaN; }
    }

    static String label(JSONObject item) {
        JSONObject d = NativeData.object(item, "discount");
        return NativeData.text(d, "type").equals("percent")
            ? NativeData.text(d, "value") + "% item discount"
            : NativeData.text(d, "type").equals("amount") ? "$" + NativeData.text(d, "value") + " off this item" : "No item discount";
    }
}
