/*
 * Tests primality by trial division while k <= n / k, which avoids overflowing k * k.
 */
package gdi.util.math;

public class Helper {
    public static boolean isPrime(Integer n) {
        if (n < 2)
            return false;
        for (int k = 2; k <= n / k; k++)
            if (n % k == 0)
                return false;
        return true;
    }
}
