package unnamed;

public abstract class FixedPoint {

    private static int SHIFT            = 0;
    private static int FRAC_MASK        = 0;
    private static int DECIMAL_DIGITS;
    private static int DECIMAL_SCALE;
    public static int ONE;

    private static int MAGIC;

    private static final int[] SEEDS_A;
    private static       int[] SHIFTED_A;
    private static final int[] SEEDS_B;
    private static       int[] SHIFTED_B;
    private static final int[] SEEDS_C;
    private static       int[] SHIFTED_C;
    private static final int[] SEEDS_D;
    private static       int[] SHIFTED_D;

    static {
        // Every scale below derives from VPOW: ONE, the shifted tables and the decimal precision
        // all change together if it changes.
        int VPOW = 12;
        SHIFT  = VPOW;
        ONE = (1 << VPOW);
        MAGIC   = 12867;

        SEEDS_A = new int[] {
                16342350, 356589659
        };
        SHIFTED_A = new int[SEEDS_A.length];
        for (int i = 0; i < SEEDS_A.length; i++) {
            SHIFTED_A[i] = SEEDS_A[i] >> (VPOW + 7);
        }

        SEEDS_B = new int[] {
                -20110432, 79737141,227756102, 1686557206
        };
        SHIFTED_B = new int[SEEDS_B.length];
        for (int i = 0; i < SEEDS_B.length; i++) {
            SHIFTED_B[i] = SEEDS_B[i] >> (VPOW + 6);
        }

        SEEDS_C = new int[] {
                1431655765, 858993459, 613566760,
                477218077, 390489238, 328862160,
                317788895
        };
        SHIFTED_C = new int[SEEDS_C.length];
        for (int i = 0; i < SEEDS_C.length; i++) {
            SHIFTED_C[i] = SEEDS_C[i] >> (VPOW + 7);
        }

        SEEDS_D = new int[] {
                357913941, -5965232, 142029, -3550, 88
        };
        SHIFTED_D = new int[SEEDS_D.length];
        for (int i = 0; i < SEEDS_D.length; i++) {
            SHIFTED_D[i] = SEEDS_D[i] >> (VPOW + 7);
        }

        // assumes SHIFT < 32
        FRAC_MASK = ONE-1;

        // base-10 magnitude
        DECIMAL_SCALE   = 1;
        DECIMAL_DIGITS  = 0;
        int temp = ONE;
        // Counts the decimal digits of ONE. With ONE = 4096 the loop runs 4 times, so
        // DECIMAL_DIGITS = 4 and DECIMAL_SCALE = 10000.
        while(temp != 0) {
            temp /= 10;
            DECIMAL_SCALE *= 10;
            DECIMAL_DIGITS++;
        }
    }


    // Unconditionally converts an int value to fixed point.
    public static int toFixed(int i) {
        // Shifts the magnitude and restores the sign, so negative inputs map symmetrically to
        // positive ones.
        return ( (i < 0) ? - ((-i) << SHIFT) : i << SHIFT);
    }


    // Parses a (possibly) floating point string and converts to fixed point.
    // The precision is deliberately limited to the maximum number of decimal
    // digits that this fixed point library supports.
    // Extra digits are truncated (not rounded) and if invalid characters show up
    // in the string, a NumberFormatException will be thrown.
    public static int parse(String s) {

        boolean negative = false;
        // The sign is stripped first so that "-0.5" keeps its sign even though its integer part
        // parses as 0. An empty string throws from substring.
        if("-".equals(s.substring(0, 1))) {
            negative = true;
            s = s.substring(1);
        }

        int intPart = 0, fraPart = 0;
        String fraString = null;

        int point;
        if ((point = s.indexOf('.')) >= 0) {
            // A leading point (".5") leaves the integer part at 0.
            if (point == 0) {
                fraString = s.substring(1);
            } else {
                // A trailing point ("3.") has no fractional digits.
                if (point == s.length() - 1) {
                    intPart = Integer.parseInt(s.substring(0, point));
                } else {
                    intPart = Integer.parseInt(s.substring(0, point));
                    fraString = s.substring(point+1);
                }
            }
        } else {
            intPart = Integer.parseInt(s);
        }
        if (fraString != null) {
            // Digits beyond DECIMAL_DIGITS are dropped, so "0.12345" keeps "1234".
            if (fraString.length() > DECIMAL_DIGITS) {
                fraString = fraString.substring(0, DECIMAL_DIGITS);
            }
            if (fraString.length() > 0) {
                fraPart = Integer.parseInt(fraString);
                // Pads the fraction to DECIMAL_DIGITS digits so it counts in units of
                // 1/DECIMAL_SCALE. For example, "5" becomes 5000.
                for (int i=DECIMAL_DIGITS - fraString.length(); i > 0; i--) {
                    fraPart *= 10;
                }
            }
        }

        // For "1.5": 4096 + (5000 << 12) / 10000 = 4096 + 2048 = 6144.
        int res = (intPart << SHIFT) + ((fraPart << SHIFT) / DECIMAL_SCALE);

        if (negative)
            return (-res);
        return res;
    }


    // Converts a fixed point value to an int.
    public static int toInt(int f) {
        // Truncates toward zero. For example, -6144 (-1.5) gives -1.
        return (f < 0 ? -( (-f) >> SHIFT ) : f >> SHIFT);
    }


    // Rounds a fixed point value up to the next whole value (kept in fixed point).
    public static int ceil(int f) {
        // Works on the magnitude. For negatives, dropping the fraction moves toward zero, which is
        // upward.
        boolean neg = false;
        if (f < 0) {
            f = -f;
            neg = true;
        }
        if ((f & FRAC_MASK) == 0) {
            if (neg)
                return(-f);
            return f;
        } else {
            if (neg)
                return(-(f & ~FRAC_MASK));
            // 6144 (1.5) gives 8192 (2.0). -6144 gives -4096 (-1.0).
            return((f & ~FRAC_MASK) + ONE);
        }

    }


    // Multiplies two fixed point values.
    public static int multiply(int f1, int f2) {
        // The 64-bit product keeps the intermediate value from overflowing. 6144 * 8192 >> 12 =
        // 12288, that is, 1.5 * 2 = 3.0.
        long temp = (long) f1 * f2;
        // the product before shifting has 2*SHIFT fractional bits
        // shift by SHIFT bits to get back to SHIFT fractional bits
        return(int) (temp >> SHIFT);
    }


    // Divides two fixed point values.
    public static int divide(int f1, int f2)
    {
        // Checked before the zero-divisor case, so 0 / 0 returns 0.
        if( f1 == 0 ) {
            return( 0 );
        }
        // Division by zero saturates to +/-Integer.MAX_VALUE according to the sign of f1.
        if( f2 == 0 ) {
            if( f1 < 0 )
                return( 0 - Integer.MAX_VALUE );
            else
                return Integer.MAX_VALUE;
        }

        boolean isNegative1 = false;
        boolean isNegative2 = false;
        if( f1 < 0 ) {
            isNegative1 = true;
            f1 = -f1;
        }
        if( f2 < 0 ) {
            isNegative2 = true;
            f2 = -f2;
        }

        int remainder1 = f1;
        int remainder2 = f2;
        int shift1 = 0;
        int shift2 = 0;
        // Shifts the numerator left until bit 30 is set, which keeps as many quotient bits as
        // possible. This terminates for any positive value.
        while (((remainder1 & (1<<(30 - shift1))) == 0)) {
            shift1++;
        }
        // Strips trailing zero bits from the divisor. This makes it smaller without losing
        // precision.
        while (((remainder2 & (1<<(shift2))) == 0)) {
            shift2++;
        }

        int actShift = SHIFT;
        actShift -= shift1;
        actShift -= shift2;
        remainder1 <<= shift1;
        remainder2 >>= shift2;

        // For 1.0 / 2.0: 2^30 / 1, actShift = 12 - 18 - 13 = -19, and 2^30 >> 19 = 2048, which is
        // 0.5.
        int result = remainder1 / remainder2;
        if( actShift > 0 ) {
            result <<= actShift;
        } else {
            result >>= -actShift;
        }
        if( isNegative1 ^ isNegative2 ) {
            return( -result );
        }
        return( result );
    }

}
