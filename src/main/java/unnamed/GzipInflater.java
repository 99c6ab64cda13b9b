/*
 * Decompresses a whole gzip byte array in one call and holds all decoding state in static fields,
 * which inflateStream fills and its finally block clears, so calls must not overlap. inflateStream
 * checks and skips the gzip header and sizes the output from the length stored in the last four
 * bytes. It then decodes the deflate blocks in order: stored blocks are copied, while fixed and
 * dynamic blocks become Huffman trees through buildTable and are read symbol by symbol through
 * inflate_code in decodeBlock. readBits and inflate_code share pos, bitBuf and bitPos, so each
 * read takes up where the previous one stopped.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater
{
   /**
    * Reads n bits least-significant first; bitPos is the bit offset inside the current byte, 0
    * to 7.
    */
   private static int readBits(int n)
   {
      int bits;

      // When bitPos is 0 the current byte is used up and a fresh one is loaded; otherwise the
      // unread high bits of bitBuf come first.
      if(bitPos == 0)
         bits = bitBuf = input[pos++] & 255;
      else
         bits = bitBuf >> bitPos;
      for(int i = 8 - bitPos; i < n; i += 8) {
         bitBuf = input[pos++] & 255;
         bits |= bitBuf << i;
      }
      // Parsed as (bitPos + n) & 7. Example: at offset 5, reading 6 bits gives offset 3 in the
      // next byte.
      bitPos = bitPos + n & 0x7;
      // Masks the result to n bits; reading 3 bits at offset 0 from byte 0xB5 returns binary 101 =
      // 5.
      return bits & (1 << n) - 1;
   }

   private static int inflate_code(int[] tree)
   {
      int i;
      // tree[0] is the root. An internal node keeps its 0-child index in the high 16 bits and its
      // 1-child index in the low 16 bits; a leaf has the sign bit set, which ends the loop, and
      // the symbol in the low 16 bits.
      for(i = tree[0]; i >= 0;) {
         if(bitPos == 0)
            bitBuf = input[pos++] & 255;
         i = (bitBuf & 1 << bitPos) != 0 ? tree[i & '\uffff'] : tree[i >> 16];
         bitPos = bitPos + 1 & 0x7;
      }
      i &= '\uffff';
      return i;
   }

   private static void fixedBlock()
   {
      // Fixed deflate lengths: symbols 0–143 use 8 bits, 144–255 use 9, 256–279 use 7 and 280–287
      // use 8, and all 32 distance codes use 5.
      byte[] lengths = new byte[288];
      int i = 0;
      for (; i < 144; i++)
         lengths[i] = 8;
      for (; i < 256; i++)
         lengths[i] = 9;
      for (; i < 280; i++)
         lengths[i] = 7;
      for (; i < 288; i++)
         lengths[i] = 8;
      int[] tree = buildTable(lengths, 287);
      lengths = new byte[32];
      for(i = 0; i < lengths.length; i++)
         lengths[i] = 5;
      decodeBlock(tree, buildTable(lengths, 31));
   }

   private static void dynamicBlock()
   {
      int hlit = readBits(5) + 257;
      int hdist = readBits(5) + 1;
      int hclen = readBits(4) + 4;
      byte[] lengths = new byte[19];
      // The code-length alphabet's lengths arrive in codeLengthOrder's order; any that are not
      // sent stay 0 and get no code.
      for(int i = 0; i < hclen; i++)
         lengths[codeLengthOrder[i]] = (byte) readBits(3);
      int[] tree = buildTable(lengths, 18);
      // Literal and distance code lengths form one sequence, so a repeat may run from one into
      // the other.
      byte[] all = readLengths(tree, hlit + hdist);
      System.arraycopy(all, 0, lengths = new byte[hlit], 0, hlit);
      int[] litTable = buildTable(lengths, hlit - 1);
      System.arraycopy(all, hlit, lengths = new byte[hdist], 0, hdist);
      int[] distTable = buildTable(lengths, hdist - 1);
      decodeBlock(litTable, distTable);
   }

   private static int[] buildTable(byte[] lengths, int maxSymbol)
   {
      // Canonical codes: for lengths {2, 1, 3, 3}, next_code is 0, 2 and 6 for lengths 1 to 3, so
      // symbol 1 gets 0, symbol 0 gets 10, and symbols 2 and 3 get 110 and 111.
      int[] bl_count = new int[17];
      for(int i = 0; i < lengths.length; i++)
         bl_count[lengths[i]]++;
      int code = 0;
      // Unused symbols have length 0 and must not shift the start of the length-1 codes.
      bl_count[0] = 0;
      int[] next_code = new int[17];
      for(int i = 1; i <= 16; i++) {
         code += bl_count[i - 1];
         next_code[i] = code <<= 1;
      }
      int[] tree = new int[16 + (maxSymbol << 1)];
      int size = 1;
      for(int i = 0; i <= maxSymbol; i++) {
         byte len;
         if((len = lengths[i]) == 0)
            continue;
         code = next_code[len]++;
         int node = 0;
         // Walks the code from its most significant bit and adds a node wherever a branch is
         // missing; size is the next free slot, and the root, index 0, is never a child, so 0 can
         // mean no child.
         for(int k = len - 1; k >= 0; k--) {
            int child;
            if((code & 1 << k) == 0)
               if((child = tree[node] >> 16) == 0) {
                  tree[node] |= size << 16;
                  node  = size++;
               } else
                  node = child;
            else if((child = tree[node] & 65535) == 0) {
               tree[node] |= size;
               node = size++;
            } else
               node = child;
         }
         tree[node] = i | 0x80000000;
      }
      return tree;
   }

   private static byte[] readLengths(int[] tree, int num)
   {
      byte[] lengths = new byte[num];
      int prev = 0;
      int i = 0;
      while(i < num) {
         int code = inflate_code(tree);
         // Symbol 16 copies the previous length 3–6 times, 17 writes 3–10 zeros and 18 writes
         // 11–138 zeros; for example, prev 8 with symbol 16 and extra bits 2 gives five 8s.
         if(code >= 16) {
            int repeat;
            if(code == 16) {
               repeat = 3 + readBits(2);
               code = prev;
            } else {
               if(code == 17)
                  repeat = 3 + readBits(3);
               else
                  repeat = 11 + readBits(7);
               code = 0;
            }
            while(repeat-- > 0)
               lengths[i++] = (byte) code;
         } else if(code != 0)
            lengths[i++] = (byte) code;
         else
            i++;
         prev = code;
      }
      return lengths;
   }

   private static void decodeBlock(int[] litTable, int[] distTable)
   {
      int len = 0;
      int code = 0;
      int extraBits = 0;
      // Symbol 256 ends the block. Symbols below it are literal bytes, and symbols above it are
      // lengths indexed from 257, so 266 gives base 13 plus one extra bit.
      while((code = inflate_code(litTable)) != 256) {
         if(code > 256) {
            code -= 257;
            len = lengthBase[code];
            if((extraBits = lengthExtra[code]) > 0)
               len += readBits(extraBits);
            code = inflate_code(distTable);
            int dist = distBase[code];
            if((extraBits = distExtra[code]) > 0)
               dist += readBits(extraBits);
            // Copies byte by byte from dist back, so an overlapping match repeats recent output:
            // dist 1 with len 5 writes the last byte five times.
            for(int i = outPos - dist, j = 0; j < len; j++)
               output[outPos++] = output[i + j];
         } else
            output[outPos++] = (byte) code;
      }
   }

   public static byte[] inflate(byte[] in)
      throws IOException
   {
      // Truncated or corrupt input surfaces as an array bounds or negative-size error from the
      // decoder and is reported as an IOException instead.
      try {
         return inflateStream(in);
      } catch(IndexOutOfBoundsException e) {
         throw new IOException("Invalid GZIP format");
      } catch(NegativeArraySizeException e) {
         throw new IOException("Invalid GZIP format");
      }
   }

   private static byte[] inflateStream(byte[] in)
      throws IOException
   {
      try {
         input = in;
         // The first two bytes must be the gzip magic number, read little-endian, and the third
         // must be the deflate method 8.
         if(readBits(16) != '\u8b1f' || readBits(8) != 8)
            throw new IOException("Invalid GZIP format");
         int FLG = readBits(8);
         // Skips the four modification-time bytes and the extra-flags and OS bytes; the flag tests
         // below skip the optional extra field, file name, comment and header CRC.
         pos += 6;
         if((FLG & 4) != 0) {
            int len = readBits(16);
            pos += len;
         }
         int i;
         if((FLG & 8) != 0) {
            do {
               i = input[pos++];
            } while (i != 0);
         }
         if((FLG & 16) != 0) {
            do {
               i = input[pos++];
            } while (i != 0);
         }
         if((FLG & 2) != 0)
            pos += 2;
         // Each header read was whole bytes, so bitPos is 0 here and the little-endian size in the
         // trailer is read byte-aligned.
         int saved = pos;
         pos = input.length - 4;
         long outLen = readBits(16);
         outLen |= (long) readBits(16) << 16;
         pos = saved;
         // deflate cannot expand data by more than 1032:1
         if(outLen < 0L || outLen > Integer.MAX_VALUE || outLen > input.length * 1032L)
            throw new IOException("Invalid GZIP format");
         output = new byte[(int) outLen];
         lengthExtra = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1,1, 1, 2, 2,
            2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99
         };
         lengthBase = new short[] {
            3, 4, 5, 6, 7, 8, 9,10, 11, 13, 15, 17, 19, 23,
            27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0
         };
         distExtra = new byte[] {
            0, 0, 0, 0, 1, 1,
            2, 2,3, 3, 4, 4,5, 5, 6, 6, 7, 7, 8, 8,9, 9, 10, 10, 11, 11,12, 12, 13, 13
         };
         distBase = new short[] {
            1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49,
            65, 97, 129,193, 257, 385, 513, 769, 1025, 1537, 2049,3073, 4097, 6145, 8193, 12289, 16385, 24577
         };
         codeLengthOrder = new byte[] {
            16, 17, 18, 0, 8, 7, 9, 6, 10, 5,11, 4, 12, 3, 13, 2, 14, 1, 15
         };
         do {
            int endOfBlock = readBits(1);
            int type = readBits(2);
            if(type == 0) {
               // A stored block starts on a byte boundary, so the rest of the current byte is
               // dropped; LEN is read, and its complement after it is skipped.
               bitPos = 0;
               int len = readBits(16);
               readBits(16);
               System.arraycopy(input, pos, output, outPos, len);
               pos += len;
               outPos += len;
            } else if(type == 1)
               fixedBlock();
            else if(type == 2)
               dynamicBlock();
            else
               throw new IOException("Invalid GZIP block");
            // endOfBlock holds the block's first header bit, and once it is set no more blocks
            // follow.
            if(endOfBlock != 0)
               break;
         } while(true);
         return output;
      } finally {
         // Resets every static field, so the next call starts at pos 0 with an empty bit buffer
         // whether this one finished or threw.
         input = null;
         output = null;
         lengthExtra = distExtra = codeLengthOrder = null;
         lengthBase = distBase = null;
         bitBuf = bitPos = outPos = pos = 0;
      }
   }

   private static byte[] input;
   private static int pos;
   private static int bitBuf;
   private static int bitPos;
   private static byte[] output;
   private static int outPos;
   private static byte[] lengthExtra;
   private static short[] lengthBase;
   private static byte[] distExtra;
   private static short[] distBase;
   private static byte[] codeLengthOrder;
}
