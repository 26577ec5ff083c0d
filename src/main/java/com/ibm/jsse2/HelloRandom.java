/*
 * Holds the 32-byte random value sent in a handshake hello. One constructor fills it from a
 * SecureRandom and then stamps the first four bytes with the current time in seconds, big-endian.
 * The other constructor reads all 32 bytes from a HandshakeInput. Both writeTo overloads emit the
 * same 32 bytes. printRandom rebuilds the time from those four bytes and then lists the other 28.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

final class HelloRandom {
   byte[] randomBytes;
   private static final String[] strings;

   HelloRandom(SecureRandom random) {
      long seconds = System.currentTimeMillis() / 1000L;
      // The seconds count is clamped at Integer.MAX_VALUE, so the cast to int cannot wrap to a
      // negative value once the count passes 2^31-1.
      int time = seconds < Integer.MAX_VALUE ? (int)seconds : Integer.MAX_VALUE;
      this.randomBytes = new byte[32];
      // The buffer is filled with random bytes first, so the time stamp only overwrites bytes 0 to
      // 3 and the other 28 stay random.
      random.nextBytes(this.randomBytes);
      this.randomBytes[0] = (byte)(time >> 24);
      this.randomBytes[1] = (byte)(time >> 16);
      this.randomBytes[2] = (byte)(time >> 8);
      this.randomBytes[3] = (byte)time;
   }

   HelloRandom(HandshakeInput input) throws IOException {
      this.randomBytes = new byte[32];
      input.read(this.randomBytes, 0, 32);
   }

   void writeTo(HandshakeOutput output) throws IOException {
      output.write(this.randomBytes, 0, 32);
   }

   void writeTo(ByteOutput output) throws IOException {
      output.write(this.randomBytes, 0, 32);
   }

   void printRandom(PrintStream out) {
      // Each byte is masked with 255 so it is not sign-extended. For example, bytes 0x5F, 0x00,
      // 0x00, 0x01 give 0x5F000001.
      int time = ((this.randomBytes[0] & 255) << 24) + ((this.randomBytes[1] & 255) << 16) + ((this.randomBytes[2] & 255) << 8) + (this.randomBytes[3] & 255);
      out.print(strings[3] + time + " ");
      out.print(strings[2]);

      for(int index = 4; index < 32; ++index) {
         // No separator is printed before byte 4, so separators fall only between values.
         if (index != 4) {
            out.print(strings[0]);
         }

         out.print(this.randomBytes[index] & 255);
      }

      out.println(strings[1]);
   }

   // Decodes the obfuscated string constants.
   static {
      String[] sources = new String[]{"", "", "", ""};
      String[] table = new String[4];
      for(int entry = 0; entry < table.length; ++entry) {
         char[] chars = sources[entry].toCharArray();
         int index = 0;
         while (index < chars.length) {
            int key;
            switch(index % 5) {
            case 0:
               key = 115;
               break;
            case 1:
               key = 82;
               break;
            case 2:
               key = 102;
               break;
            case 3:
               key = 8;
               break;
            default:
               key = 49;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
         }

         table[entry] = (new String(chars)).intern();
      }

      strings = table;
   }
}
