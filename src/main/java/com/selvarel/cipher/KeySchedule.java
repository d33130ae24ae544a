package com.selvarel.cipher;

import java.math.BigInteger;

/**
 * The Blowfish key schedule: subkeys and S-boxes start as the hexadecimal digits of pi's fraction,
 * the key (32-bit words, each read byte-swapped when swapBytes is set) is folded into the subkeys,
 * then every word is replaced by repeatedly encrypting an all-zero block.
 */
public final class KeySchedule {
  private static int[] piWords;

  public final int[] subkeys;
  public final int[][] sBoxes = new int[4][256];

  // The schedule is the same for both directions: BlockCipherCore reverses the subkeys to decrypt.
  public KeySchedule(int[] key, int rounds, boolean decrypting, boolean swapBytes) {
    int[] pi = piWords();
    subkeys = new int[rounds + 2];
    System.arraycopy(pi, 0, subkeys, 0, subkeys.length);
    for (int box = 0; box < 4; box++)
      System.arraycopy(pi, 18 + box * 256, sBoxes[box], 0, 256);

    byte[] keyBytes = new byte[key.length * 4];
    for (int i = 0; i < key.length; i++) {
      int word = swapBytes ? Integer.reverseBytes(key[i]) : key[i];
      for (int j = 0; j < 4; j++)
        keyBytes[i * 4 + j] = (byte) (word >>> (24 - 8 * j));
    }
    for (int i = 0, k = 0; i < subkeys.length; i++) {
      int word = 0;
      for (int j = 0; j < 4; j++, k++)
        word = (word << 8) | (keyBytes[k % keyBytes.length] & 0xFF);
      subkeys[i] ^= word;
    }

    int[] block = new int[2];
    for (int i = 0; i < subkeys.length; i += 2) {
      BlockCipherCore.processBlock(block[0], block[1], true, rounds, subkeys, sBoxes, block);
      subkeys[i] = block[0];
      subkeys[i + 1] = block[1];
    }
    for (int[] sBox : sBoxes) {
      for (int i = 0; i < 256; i += 2) {
        BlockCipherCore.processBlock(block[0], block[1], true, rounds, subkeys, sBoxes, block);
        sBox[i] = block[0];
        sBox[i + 1] = block[1];
      }
    }
  }

  // The first 18 + 4 * 256 32-bit words of pi's fraction, from Machin's formula in fixed point.
  private static synchronized int[] piWords() {
    if (piWords == null) {
      int count = 18 + 4 * 256;
      int bits = count * 32 + 64;
      BigInteger one = BigInteger.ONE.shiftLeft(bits);
      BigInteger pi = arctanInverse(5, one).shiftLeft(4).subtract(arctanInverse(239, one).shiftLeft(2));
      BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits));
      piWords = new int[count];
      for (int i = 0; i < count; i++)
        piWords[i] = fraction.shiftRight(bits - 32 * (i + 1)).intValue();
    }
    return piWords;
  }

  // arctan(1/x) = 1/x - 1/(3x^3) + 1/(5x^5) - ..., scaled by one
  private static BigInteger arctanInverse(int x, BigInteger one) {
    BigInteger xSquared = BigInteger.valueOf((long) x * x);
    BigInteger power = one.divide(BigInteger.valueOf(x));
    BigInteger sum = power;
    for (int k = 1; power.signum() != 0; k++) {
      power = power.divide(xSquared);
      BigInteger term = power.divide(BigInteger.valueOf(2L * k + 1));
      sum = (k % 2 == 1) ? sum.subtract(term) : sum.add(term);
    }
    return sum;
  }
}
