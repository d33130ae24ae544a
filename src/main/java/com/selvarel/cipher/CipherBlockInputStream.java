/*
 * Decrypts an underlying stream in 8-byte blocks. fillBuffer reads one ciphertext block,
 * decryptBlock turns it into plaintext in outBlock, and read serves bytes from outBlock until they
 * run out. In mode 2 each block is XORed with the previous ciphertext block, starting from the
 * given IV. A one-byte lookahead in nextByte shows which block is last, so that its padding can be
 * dropped.
 */
package com.selvarel.cipher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CipherBlockInputStream extends FilterInputStream {
  private final int rounds;
  private int mode;
  private KeySchedule key;
  private byte[] iv;
  private byte[] cipherBlock;
  private byte[] outBlock;
  private int[] blockWords;
  /**
   * The sentinel means nothing has been read yet, because in.read only returns -1 to 255.
   */
  private int nextByte = Integer.MAX_VALUE;
  private int outPos;
  private int outLimit;

  public CipherBlockInputStream(InputStream in,
      int[] key,
      byte[] iv,
      int rounds,
      boolean swapBytes,
      int mode) throws IOException {
    super(in);
    // Clamped to 3..16, so a value of 20 gives 16 and a value of 1 gives 3.
    this.rounds = Math.min(Math.max(rounds, 3), 16);
    this.outBlock = new byte[8];
    this.iv = new byte[8];
    this.cipherBlock = new byte[8];
    this.blockWords = new int[2];
    // Marks the block as used up, so the first read loads a block.
    outPos = 8;
    outLimit = 8;
    this.mode = mode;
    if (mode == 2)
      System.arraycopy(iv, 0, this.iv, 0, 8);
    this.key = new KeySchedule(key, this.rounds, true, swapBytes);
  }

  public final int read() throws IOException {
    fillBuffer();
    if (outPos >= outLimit)
      return -1;
    return ((int) outBlock[outPos++]) & 0xff;
  }

  public final int read(byte[] b, int off, int len) throws IOException {
    for (int i = off; i < off + len; i++) {
      fillBuffer();
      if (outPos >= outLimit) {
        if (i == off)
          return -1;
        // Equals i - off: with off 2 and len 10, stopping at i 5 returns 3.
        return len - (off + len - i);
      }
      b[i] = outBlock[outPos++];
    }
    return len;
  }

  public final long skip(long n) throws IOException {
    long r;
    // Decrypts each skipped byte rather than skipping the underlying stream.
    for (r = 0L; r < n && read() != -1; r++);
    return r;
  }

  public final int available() throws IOException {
    fillBuffer();
    // Counts only the bytes left in the current decrypted block.
    return outLimit - outPos;
  }

  public final boolean markSupported() {
    return false;
  }

  private void decryptBlock() {
    // mode 2 chains blocks: keep the ciphertext to serve as the next block's IV
    if (mode == 2)
      System.arraycopy(outBlock, 0, cipherBlock, 0, outBlock.length);
    // Packs the bytes big-endian; each mask removes the sign extension of a byte.
    int left = (outBlock[0] << 24 & 0xFF000000) + (outBlock[1] << 16 & 0xFF0000) + (outBlock[2] << 8 & 0xFF00) + (outBlock[3] & 0xFF);
    int right = (outBlock[4] << 24 & 0xFF000000) + (outBlock[5] << 16 & 0xFF0000) + (outBlock[6] << 8 & 0xFF00) + (outBlock[7] & 0xFF);
    BlockCipherCore.processBlock(left, right, false, rounds, key.subkeys, key.sBoxes, blockWords);
    left = blockWords[0];
    right = blockWords[1];
    outBlock[0] = (byte) (left >> 24);
    outBlock[1] = (byte) (left >> 16);
    outBlock[2] = (byte) (left >> 8);
    outBlock[3] = (byte) left;
    outBlock[4] = (byte) (right >> 24);
    outBlock[5] = (byte) (right >> 16);
    outBlock[6] = (byte) (right >> 8);
    outBlock[7] = (byte) right;
    if (mode == 2) {
      for (int i = 0; i < 8; i++)
        outBlock[i] ^= iv[i];
      // The saved ciphertext becomes the IV for the next block.
      System.arraycopy(cipherBlock, 0, iv, 0, cipherBlock.length);
    }
  }

  private int fillBuffer() throws IOException {
    if (nextByte == Integer.MAX_VALUE)
      nextByte = in.read();
    // A refill happens only when a whole block has been used. After the last block outPos stops at
    // outLimit, below 8, so read then returns -1.
    if (outPos == 8) {
      outBlock[0] = (byte) nextByte;
      int needToRead = 7;
      // a read may return fewer bytes than asked for while more follow
      int j = 0;
      for (int n; j < needToRead && (n = in.read(outBlock, 1 + j, needToRead - j)) > 0; j += n);
      // Fails if the stream ended on a block boundary or the block came up short.
      if (nextByte < 0 || j + 1 < 8)
        throw new IllegalStateException("unexpected block size");
      decryptBlock();
      nextByte = in.read();
      outPos = 0;
      // on the last block, the final byte holds the padding length
      outLimit = (nextByte < 0) ? (8 - (outBlock[7] & 0xFF)) : 8;
    }
    return outLimit;
  }
}
