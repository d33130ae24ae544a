/*
 * Runs a Feistel network over two 32-bit halves, using subkeys p and four 256-entry S-boxes.
 */
package com.selvarel.cipher;

public final class BlockCipherCore {
  public static void processBlock(int left, int right, boolean encrypting, int rounds, int[] p, int[][] sBox, int[] result) {
    // decryption runs the subkeys in reverse order
    if (!encrypting)
      reverse(p);
    for (int i = 0; i < rounds; i++) {
      int a = left ^ p[i];
      int b = right ^ (sBox[0][a >>> 24] + sBox[1][a >>> 16 & 0xFF] ^ sBox[2][a >>> 8 & 0xFF]) + sBox[3][a & 0xFF];
      left = b;
      right = a;
    }
    // The last two subkeys whiten the halves after the rounds.
    left ^= p[p.length - 2];
    right ^= p[p.length - 1];
    if (!encrypting)
      reverse(p);
    result[0] = right;
    result[1] = left;
  }

  private static void reverse(int[] a) {
    for (int i = 0; i < a.length / 2; i++) {
      int temp = a[i];
      a[i] = a[a.length - i - 1];
      a[a.length - i - 1] = temp;
    }
  }
}
