/*
 * Overflow-checked long and int arithmetic that throws ArithmeticException instead of silently
 * wrapping.
 */
package com.mellalia.android;

final class CheckedMath {
  private CheckedMath() {}

  static long add(long a, long b) {
    long result = a + b;
    // Overflow occurred exactly when the result's sign differs from both operands' signs, which
    // makes this XOR expression negative.
    if (((a ^ result) & (b ^ result)) < 0L) {
      throw new ArithmeticException("long overflow");
    }
    return result;
  }

  static long multiply(long a, long b) {
    if (a == 0L || b == 0L) return 0L;
    long result = a * b;
    // Dividing back recovers a only without overflow; MIN_VALUE times -1 is tested separately
    // because its wrapped division can still match.
    if (result / b != a || (a == Long.MIN_VALUE && b == -1L) || (b == Long.MIN_VALUE && a == -1L)) {
      throw new ArithmeticException("long overflow");
    }
    return result;
  }

  static int multiply(int a, int b) {
    long result = (long) a * (long) b;
    return toInt(result);
  }

  static int toInt(long value) {
    if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
      throw new ArithmeticException("integer overflow");
    }
    return (int) value;
  }
}
