package com.belbeza.gs.plugin.storekit.billing;

/**
 * A store's formatted price, such as "$1.99" or "1.234,50 €": the text as given, its currency
 * symbol, and its amount as a value Double.parseDouble reads ("1234.50").
 */
public class Price {
    private final String text;
    private final String symbol;
    private final String value;

    public Price(String text) {
        this.text = text;
        int first = -1;
        int last = -1;
        for (int i = 0; text != null && i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        if (first < 0) {
            symbol = text != null ? text.trim() : "";
            value = "";
            return;
        }
        symbol = (text.substring(0, first) + text.substring(last + 1)).trim();
        value = toValue(text.substring(first, last + 1));
    }

    /**
     * The last '.' or ',' is the decimal mark when one or two digits follow it; every other
     * separator groups thousands.
     */
    private static String toValue(String amount) {
        int mark = Math.max(amount.lastIndexOf('.'), amount.lastIndexOf(','));
        boolean decimal = mark >= 0 && amount.length() - mark - 1 <= 2;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < amount.length(); i++) {
            char c = amount.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (decimal && i == mark) {
                digits.append('.');
            }
        }
        return digits.toString();
    }

    public String getSymbol() {
        return symbol;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }
}
