/*
 * A numerator and denominator pair set only by the constructor; the no-argument form leaves both
 * at 0, so integer division by getDenominator() then throws ArithmeticException.
 */
package jp.co.welrirel.android.xmdf;

/**
 * A rational value (numerator/denominator), used for zoom rates.
 */
public class Fraction {
    private int numerator;
    private int denominator;

    public Fraction() {
    }

    public Fraction(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public int getNumerator() {
        return numerator;
    }

    public int getDenominator() {
        return denominator;
    }

}
