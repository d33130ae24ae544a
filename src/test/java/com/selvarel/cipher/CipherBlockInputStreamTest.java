/*
 * Tests that CipherBlockInputStream turns 8-byte cipher blocks into plaintext as it is read. One
 * test checks two fixed ciphertexts, the second with a key, an IV and mode 2, through a source
 * that returns at most three bytes per read. The other builds a padded block with BlockCipherCore
 * and checks that the stream leaves the padding out.
 */
package com.selvarel.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import org.junit.Test;

public class CipherBlockInputStreamTest {
  private static byte[] hex(String s) {
    // The leading "1" keeps leading zero bytes that BigInteger would drop: "00AB" becomes 0x100AB,
    // bytes {01,00,AB}, and copyOfRange strips the 01.
    byte[] b = new BigInteger("1" + s, 16).toByteArray();
    return java.util.Arrays.copyOfRange(b, 1, b.length);
  }

  private static byte[] decrypt(byte[] cipher, int[] key, byte[] iv, int mode, int length) throws Exception {
    // a source that hands over at most three bytes a read, as a socket or pipe may
    InputStream source = new ByteArrayInputStream(cipher) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 3));
      }
    };
    InputStream in = new CipherBlockInputStream(source, key, iv, 16, false, mode);
    byte[] plain = new byte[length];
    // readFully keeps calling read through the short reads until length bytes arrive, so the
    // stream must assemble whole blocks across several reads.
    new DataInputStream(in).readFully(plain);
    return plain;
  }

  @Test
  public void publishedVectorsDecryptInEcbAndChainedMode() throws Exception {
    assertArrayEquals(new byte[8], decrypt(hex("4EF997456198DD78"), new int[] {0, 0}, null, 1, 8));
    int[] key = {0x01234567, 0x89ABCDEF, 0xF0E1D2C3, 0xB4A59687};
    byte[] cipher = hex("6B77B4D63006DEE605B156E27403979358DEB9E7154616D959F1652BD5FF92CC");
    assertEquals("7654321 Now is the time for ",
        new String(decrypt(cipher, key, hex("FEDCBA9876543210"), 2, 28), "US-ASCII"));
  }

  @Test
  public void lastBlockPaddingIsDropped() throws Exception {
    int[] key = {0x01234567, 0x89ABCDEF};
    KeySchedule schedule = new KeySchedule(key, 16, false, true);
    byte[] plain = {'a', 'b', 'c', 'd', 'e', 3, 3, 3};
    int[] words = new int[2];
    // Both halves are read as big-endian ints, and ByteBuffer.putInt below also writes big-endian,
    // so the cipher bytes keep the plain order.
    BlockCipherCore.processBlock(new BigInteger(1, java.util.Arrays.copyOf(plain, 4)).intValue(),
        new BigInteger(1, java.util.Arrays.copyOfRange(plain, 4, 8)).intValue(), true, 16,
        schedule.subkeys, schedule.sBoxes, words);
    byte[] cipher = java.nio.ByteBuffer.allocate(8).putInt(words[0]).putInt(words[1]).array();
    InputStream in = new CipherBlockInputStream(new ByteArrayInputStream(cipher), key, null, 16, true, 1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1; ) out.write(b);
    // The three trailing bytes of value 3 are not returned.
    assertEquals("abcde", out.toString("US-ASCII"));
  }
}
