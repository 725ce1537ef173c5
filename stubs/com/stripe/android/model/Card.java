// Stand-in for the outside card payment library: a card with its validation rules.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    /** 12 to 19 digits passing the Luhn check. */
    public boolean validateNumber() {
        if (number == null || !number.matches("\\d{12,19}"))
            return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpMonth() {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    /** The year has not passed. */
    public boolean validateExpYear() {
        return expYear != null && expYear >= Calendar.getInstance().get(Calendar.YEAR);
    }

    /** 3 or 4 digits. */
    public boolean validateCVC() {
        return cvc != null && cvc.matches("\\d{3,4}");
    }

    /** All of the above, and the card is not expired (its month of this year has not passed). */
    public boolean validateCard() {
        if (!validateNumber() || !validateExpMonth() || !validateExpYear() || !validateCVC())
            return false;
        Calendar now = Calendar.getInstance();
        return expYear > now.get(Calendar.YEAR) || expMonth >= now.get(Calendar.MONTH) + 1;
    }
}
