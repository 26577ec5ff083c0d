/*
 * Buffers and parses incoming TLS records in a ByteArrayInputStream whose first five bytes hold
 * the record header and whose pos and count bound the payload. readRecord reads the header and
 * body from an InputStream, possibly over several calls, with bytesRead tracking progress. When
 * the first record's type byte is outside 20 to 23, it goes to readSslv2Record, which rewrites an
 * SSLv2 ClientHello as a handshake record. decryptRecord then decrypts in place and checks the
 * MAC. advance and flushToHandler pass consumed payload to the RecordHandler, which must be set
 * before data is delivered. append moves another record's unread bytes in behind this one's.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class SSLInputRecord extends ByteArrayInputStream implements InputRecord {
   private RecordHandler handler;
   /**
    * Bytes from flushPos up to pos have been read through the stream methods but not yet delivered
    * to the handler. Bytes before flushPos were either delivered or skipped with advance.
    */
   private int flushPos;
   boolean started = false;
   private boolean closed = false;
   private boolean active = false;
   private ProtocolVersion version;
   static final Debug debug;
   /**
    * Counts the bytes of the current record received so far, header included, so readRecord can
    * resume after a partial read. It returns to 0 once a full record is in.
    */
   private int bytesRead;
   /**
    * Holds the SSLv2 record body across partial reads, because buf keeps only the five header
    * bytes while it is being filled.
    */
   private byte[] fragment;
   private static final byte[] empty;
   private static final String[] strings;

   SSLInputRecord() {
      // Five header bytes plus payload space. readPlainRecord replaces the array when a declared
      // length exceeds buf.length - 5.
      super(new byte[16921]);
      this.setVersion(ProtocolVersion.INITIAL);
      // pos and count both at 5 mean an empty payload directly after the header slot.
      this.pos = 5;
      this.count = 5;
      this.flushPos = this.count;
      this.bytesRead = 0;
      this.fragment = null;
   }

   void setVersion(ProtocolVersion version) {
      this.version = version;
   }

   ProtocolVersion getVersion() {
      return this.version;
   }

   /**
    * Replaces ByteArrayInputStream.reset, which would move pos back to mark. Here it only clears
    * started, so the next readRecord checks the record again for SSLv2 format.
    */
   public void reset() {
      this.started = false;
   }

   boolean isActive() {
      return this.active;
   }

   void setActive(boolean active) {
      this.active = active;
   }

   byte getContentType() {
      return this.buf[0];
   }

   void setHandler(RecordHandler handler) {
      this.handler = handler;
   }

   RecordHandler getHandler() {
      return this.handler;
   }

   /**
    * The first decryption or length failure is stored rather than thrown, so the MAC is still
    * computed. Only the stored exception is thrown at the end.
    */
   void decryptRecord(CipherSpec cipherSpec, SslCipherBox cipherBox) throws BadPaddingException {
      BadPaddingException failure = null;
      int macSize = cipherSpec.getMacSize();
      int length = this.count - 5;
      if (!cipherBox.isNullCipher()) {
         if (!cipherBox.isRecordLengthOk(macSize, length)) {
            throw new BadPaddingException(strings[26]);
         }

         try {
            // decrypt returns the plaintext length, which is placed directly after the header.
            this.count = 5 + cipherBox.decrypt(this.buf, 5, length, macSize, this.getContentType());
         } catch (BadPaddingException e) {
            failure = e;
         }
      }

      if (macSize != 0) {
         int contentLength = this.count - macSize - 5;
         // The plaintext is shorter than the MAC. The content length then falls back to the
         // ciphertext length minus the MAC size; for example, length 48 with macSize 20 gives 28.
         if (contentLength < 0) {
            if (failure == null) {
               failure = new BadPaddingException(strings[28]);
            }

            contentLength = 5 + length - macSize - 5;
         }

         // Drops the trailing MAC so that count marks the end of the content.
         this.count -= macSize;
         if (macMismatch(this.getContentType(), this.buf, 5, contentLength, cipherSpec, false) && failure == null) {
            failure = new BadPaddingException(strings[25]);
         }

         // For ciphers with an explicit IV, a second, simulated MAC is computed over extraLength
         // bytes from the start of buf, and its result is discarded.
         if (cipherBox.hasExplicitIv()) {
            int extraLength = extraMacLength(cipherSpec, length, contentLength);
            if (extraLength > this.buf.length) {
               throw new RuntimeException(strings[27]);
            }

            macMismatch(this.getContentType(), this.buf, 0, extraLength, cipherSpec, true);
         }
      }

      if (failure != null) {
         throw failure;
      }
   }

   /**
    * Computes the MAC over data[offset, offset+length) and compares it with the macSize bytes
    * stored right after that range. Returns true if any byte differs. A null MAC, or one whose
    * length differs from getMacSize, raises a RuntimeException.
    */
   static boolean macMismatch(byte contentType, byte[] data, int offset, int length, CipherSpec cipherSpec, boolean simulated) {
      int macSize = cipherSpec.getMacSize();
      byte[] mac = cipherSpec.computeMac(contentType, data, offset, length, simulated);
      if (mac != null && macSize == mac.length) {
         int[] results = compareBytes(data, offset + length, mac);
         return results[0] != 0;
      } else {
         throw new RuntimeException(strings[18]);
      }
   }

   // Counts differing and matching bytes without stopping at the first difference.
   private static int[] compareBytes(byte[] data, int offset, byte[] expected) {
      int[] counts = new int[]{0, 0};

      for(int index = 0; index < expected.length; ++index) {
         if (data[offset + index] != expected[index]) {
            ++counts[0];
         } else {
            ++counts[1];
         }
      }

      return counts;
   }

   /**
    * Example with blockSize 16 and ivSize 16, so headerExtra is 13. With length 64 and
    * contentLength 40: ceil(77/16)=5 and ceil(53/16)=4, so the result is 1 + (5-4)*16 = 17.
    */
   static int extraMacLength(CipherSpec cipherSpec, int length, int contentLength) {
      int blockSize = cipherSpec.getBlockSize();
      int ivSize = cipherSpec.getIvSize();
      int headerExtra = 13 - (blockSize - ivSize);
      return 1 + (int)(Math.ceil((double)(length + headerExtra) / (double)blockSize) - Math.ceil((double)(contentLength + headerExtra) / (double)blockSize)) * cipherSpec.getBlockSize();
   }

   /**
    * Moves pos past bytes consumed by other means and sets flushPos to match, so flushToHandler
    * does not deliver them. A zero or negative length changes nothing.
    */
   void advance(int length) {
      if (length > 0) {
         this.pos += length;
         this.flushPos = this.pos;
      }

   }

   /**
    * Delivers the bytes consumed through the stream read methods since the last flush or advance,
    * then marks them as delivered.
    */
   void flushToHandler() {
      int length = this.pos - this.flushPos;
      if (length > 0) {
         this.deliverData(this.buf, this.flushPos, length);
         this.flushPos = this.pos;
      }

   }

   /**
    * When the debug option is on, the bytes are also hex-dumped to System.out; dump failures are
    * ignored. The handler must be set, because it is called unconditionally.
    */
   private void deliverData(byte[] data, int offset, int length) {
      if (debug != null && Debug.isOn(strings[8])) {
         try {
            HexDumpEncoder encoder = new HexDumpEncoder();
            System.out.println(strings[9] + length);
            ByteArrayOutputStream dump = new ByteArrayOutputStream();
            encoder.encodeBuffer(new ByteArrayInputStream(data, offset, length), dump);
            System.out.println(strings[0].isEmpty() ? dump.toString() : dump.toString(strings[0]));
         } catch (IOException e) {
         }
      }

      this.handler.update(data, offset, length);
   }

   /**
    * Flushes pending bytes first, then compacts this record's unread bytes down to offset 5. For
    * example, pos 10 and count 30 move 20 bytes to offsets 5 to 25 and leave count at 25. buf is
    * grown if needed, and all of other's unread bytes are copied after count.
    */
   void append(SSLInputRecord other) throws IOException {
      this.flushToHandler();
      if (this.pos > 5) {
         int remaining = this.count - this.pos;
         if (remaining != 0) {
            System.arraycopy(this.buf, this.pos, this.buf, 5, remaining);
         }

         this.pos = 5;
         this.flushPos = this.pos;
         this.count = 5 + remaining;
      }

      int total = other.available() + this.count;
      if (this.buf.length < total) {
         byte[] grown = new byte[total];
         System.arraycopy(this.buf, 0, grown, 0, this.count);
         this.buf = grown;
      }

      System.arraycopy(other.buf, other.pos, this.buf, this.count, total - this.count);
      this.count = total;
      int pending = other.flushPos - other.pos;
      // After compaction pos is 5 unless it started below 5, for example 0 after close. In that
      // case an SSLProtocolException is thrown. On success, other is marked fully consumed.
      if (this.pos == 5) {
         this.flushPos += pending;
         other.pos = other.count;
      } else {
         throw new SSLProtocolException(strings[24]);
      }
   }

   @Override
   public void close() {
      this.active = false;
      this.closed = true;
      this.mark = 0;
      this.pos = 0;
      this.count = 0;
   }

   /**
    * Loops until length bytes arrive. Any negative read result is returned as is, and chunks
    * already read stay counted in bytesRead. Each chunk is added to bytesRead so a later call can
    * resume at the right offset.
    */
   private int readInto(InputStream in, byte[] target, int offset, int length) throws IOException {
      int total = 0;
      while (total < length) {
         int read = in.read(target, offset + total, length - total);
         if (read < 0) {
            return read;
         }

         if (debug != null && Debug.isOn(strings[2])) {
            try {
               HexDumpEncoder encoder = new HexDumpEncoder();
               ByteBuffer buffer = ByteBuffer.wrap(target, offset + total, read);
               System.out.println(strings[1] + buffer.remaining());
               ByteArrayOutputStream dump = new ByteArrayOutputStream();
               encoder.encodeBuffer(buffer, dump);
               System.out.println(strings[0].isEmpty() ? dump.toString() : dump.toString(strings[0]));
            } catch (IOException e) {
            }
         }

         total += read;
         this.bytesRead += read;
      }

      return total;
   }

   /**
    * Header phase: fetches only the header bytes still missing, using bytesRead as the offset. On
    * -1 it throws EOFException. On -2 it resets to an empty record and throws an SSLException
    * caused by BufferUnderflowException. Any other shortfall is a protocol error.
    */
   void readRecord(InputStream in, OutputStream out) throws IOException {
      if (!this.closed) {
         if (this.bytesRead < 5) {
            int read = this.readInto(in, this.buf, this.bytesRead, 5 - this.bytesRead);
            if (read == -1) {
               throw new EOFException(strings[14]);
            }

            if (read == -2) {
               this.bytesRead = 0;
               this.pos = 5;
               this.count = 5;
               this.flushPos = this.pos;
               SSLException underflow = new SSLException("");
               throw (SSLException)underflow.initCause(new BufferUnderflowException());
            }

            if (this.bytesRead != 5) {
               throw new SSLProtocolException(strings[29] + read);
            }

            this.pos = 5;
            this.count = 5;
            this.flushPos = this.pos;
         }

         // Only the first record after construction or reset may be SSLv2. Type bytes 20 to 23
         // mark an ordinary TLS record.
         if (!this.started) {
            this.started = true;
            if (this.buf[0] >= 20 && this.buf[0] <= 23) {
               this.readPlainRecord(in, out);
            } else {
               this.readSslv2Record(in, out);
            }
         } else {
            this.readPlainRecord(in, out);
         }

      }
   }

   /**
    * Rejects a version whose major is below MIN.major, or whose minor (compared unsigned) is above
    * MAX.minor. The exception is when allowV2Hello is set and the major equals SSL_V2_HELLO.major.
    */
   static void checkVersion(ProtocolVersion recordVersion, boolean allowV2Hello) throws SSLException {
      if ((recordVersion.major < ProtocolVersion.MIN.major || (recordVersion.minor & 255) > (ProtocolVersion.MAX.minor & 255)) && (!allowV2Hello || recordVersion.major != ProtocolVersion.SSL_V2_HELLO.major)) {
         throw new SSLException(strings[30] + recordVersion);
      }
   }

   private void readPlainRecord(InputStream in, OutputStream out) throws IOException {
      ProtocolVersion recordVersion = ProtocolVersion.fromBytes(this.buf[1], this.buf[2]);
      checkVersion(recordVersion, false);
      // Reads the length as a two-byte big-endian value; for example, 0x40,0x00 gives 16384.
      // Lengths above 33300 are rejected.
      int length = ((this.buf[3] & 255) << 8) + (this.buf[4] & 255);
      if (length >= 0 && length <= 33300) {
         // The replacement array keeps only the five header bytes, because no body bytes have been
         // stored yet.
         if (length > this.buf.length - 5) {
            byte[] grown = new byte[length + 5];
            System.arraycopy(this.buf, 0, grown, 0, 5);
            this.buf = grown;
         }

         // If the body is still short after reading, bytesRead, pos and count are reset to 0. An
         // SSLException caused by BufferUnderflowException is then thrown.
         if (this.bytesRead < length + 5) {
            this.readInto(in, this.buf, this.bytesRead, length + 5 - this.bytesRead);
            if (this.bytesRead - 5 != length) {
               SSLException failure = new SSLException(strings[14]);
               if (this.bytesRead - 5 < length) {
                  this.bytesRead = 0;
                  this.pos = 0;
                  this.count = 0;
                  throw (SSLException)failure.initCause(new BufferUnderflowException());
               }

               throw failure;
            }
         }

         // The record is complete, so count marks its end and bytesRead is cleared for the next
         // record.
         if (this.bytesRead >= length + 5) {
            this.count = length + 5;
            this.bytesRead = 0;
         }

         if (debug != null && Debug.isOn(strings[17])) {
            if (this.count < 0 || this.count > 16916) {
               System.out.println(Thread.currentThread().getName() + strings[12] + strings[15] + this.count);
            }

            System.out.println(Thread.currentThread().getName() + strings[10] + recordVersion + " " + contentTypeName(this.getContentType()) + strings[16] + this.available());
         }

      } else {
         throw new SSLProtocolException(strings[11] + length + strings[13] + this.buf.length);
      }
   }

   private void readSslv2Record(InputStream in, OutputStream out) throws IOException {
      // In an SSLv2 header, bit 7 of byte 0 marks a two-byte length, byte 2 is the message type (1
      // for ClientHello), and bytes 3 to 4 are the version. A version equal to SSL_V2_HELLO is
      // refused after writing the empty array to out.
      if ((this.buf[0] & 128) != 0 && this.buf[2] == 1) {
         if (ProtocolVersion.fromBytes(this.buf[3], this.buf[4]) == ProtocolVersion.SSL_V2_HELLO) {
            try {
               this.writeBytes(out, empty, 0, empty.length);
            } catch (Exception e) {
            }

            throw new SSLException(strings[20]);
         } else {
            // The 15-bit record length, minus the three bytes already held in buf[2..4]. For
            // example, 0x80,0x2E gives 46 - 3 = 43.
            int length = ((this.buf[0] & 127) << 8) + (this.buf[1] & 255) - 3;
            if (length < 0) {
               throw new SSLProtocolException("Invalid SSLv2 record length: " + length);
            }

            if (this.fragment == null) {
               this.fragment = new byte[length];
            }

            int read;
            if (this.bytesRead < length + 5) {
               // bytesRead includes the five bytes in buf, so the body offset in fragment is
               // bytesRead - 5.
               read = this.readInto(in, this.fragment, this.bytesRead - 5, length + 5 - this.bytesRead);
               if (read < 0) {
                  if (read == -2) {
                     this.bytesRead = 0;
                     this.pos = 0;
                     this.count = 0;
                     SSLException underflow = new SSLException("");
                     throw (SSLException)underflow.initCause(new BufferUnderflowException());
                  }

                  throw new EOFException(strings[14]);
               }

               this.bytesRead = 0;
            }

            // The handler receives the original SSLv2 bytes (the type and version, then the body)
            // before the conversion overwrites buf.
            this.deliverData(this.buf, 2, 3);
            this.deliverData(this.fragment, 0, length);
            this.convertV2Hello(this.fragment);
            this.fragment = null;
            // Setting flushPos to count marks the whole converted record as already delivered.
            this.flushPos = this.count;
            if (debug != null && Debug.isOn(strings[17])) {
               System.out.println(Thread.currentThread().getName() + strings[22] + contentTypeName(this.getContentType()) + strings[19] + this.available());
            }

         }
      } else if ((this.buf[0] & 128) != 0 && this.buf[2] == 4) {
         throw new SSLException(strings[21]);
      } else {
         for(int index = 0; index < empty.length; ++index) {
            if (this.buf[index] != empty[index]) {
               throw new SSLException(strings[23]);
            }
         }

         throw new SSLException(strings[21]);
      }
   }

   void writeBytes(OutputStream out, byte[] data, int offset, int length) throws IOException {
      // Flushes right after writing so the bytes go out before the exception that follows in
      // readSslv2Record.
      out.write(data, 0, length);
      out.flush();
   }

   // Rebuilds the SSLv2 ClientHello body as a handshake record in buf.
   private void convertV2Hello(byte[] hello) throws SSLException {
      // hello begins with three big-endian lengths (cipher specs, session id, challenge) followed
      // by those three fields in that order. The checks require specs in three-byte units, a
      // session id that fits one length byte, fields that fit inside hello, and output that fits
      // in buf.
      if (hello.length < 6) {
         throw new SSLProtocolException("Invalid SSLv2 ClientHello length: " + hello.length);
      }

      int declaredSpecs = ((hello[0] & 255) << 8) + (hello[1] & 255);
      int declaredSessionId = ((hello[2] & 255) << 8) + (hello[3] & 255);
      int declaredChallenge = ((hello[4] & 255) << 8) + (hello[5] & 255);
      if (declaredSpecs % 3 != 0 || declaredSessionId > 255 || declaredSpecs + declaredSessionId + declaredChallenge > hello.length - 6 || 48 + declaredSessionId + declaredSpecs / 3 * 2 > this.buf.length) {
         throw new SSLProtocolException("Invalid SSLv2 ClientHello lengths");
      }

      this.buf[0] = 22;
      // Copies the version from bytes 3 to 4 before those bytes are overwritten with the record
      // length later.
      this.buf[1] = this.buf[3];
      this.buf[2] = this.buf[4];
      this.buf[5] = 1;
      this.buf[9] = this.buf[1];
      this.buf[10] = this.buf[2];
      this.count = 11;
      int specsLength = ((hello[0] & 255) << 8) + (hello[1] & 255);
      int sessionIdLength = ((hello[2] & 255) << 8) + (hello[3] & 255);
      int challengeLength = ((hello[4] & 255) << 8) + (hello[5] & 255);
      // offset starts at the challenge and is then stepped back to the session id and then to the
      // specs.
      int offset = 6 + specsLength + sessionIdLength;
      int index;
      int j;
      // The challenge becomes the 32-byte random. A 16-byte challenge gets 16 leading zeros; a
      // longer one keeps only its last 32 bytes.
      if (challengeLength < 32) {
         for(index = 0; index < 32 - challengeLength; ++index) {
            this.buf[this.count++] = 0;
         }

         System.arraycopy(hello, offset, this.buf, this.count, challengeLength);
         this.count += challengeLength;
      } else {
         System.arraycopy(hello, offset + (challengeLength - 32), this.buf, this.count, 32);
         this.count += 32;
      }

      offset -= sessionIdLength;
      this.buf[this.count++] = (byte)sessionIdLength;
      System.arraycopy(hello, offset, this.buf, this.count, sessionIdLength);
      this.count += sessionIdLength;
      offset -= specsLength;
      // Suites are written two bytes past count, leaving room for their length prefix.
      index = this.count + 2;

      // Only SSLv2 cipher specs whose first byte is zero carry a two-byte suite.
      for(j = 0; j < specsLength; j += 3) {
         if (hello[offset + j] == 0) {
            this.buf[index++] = hello[offset + j + 1];
            this.buf[index++] = hello[offset + j + 2];
         }
      }

      // j is the byte length of the suites kept. For example, five specs of which two start with
      // zero give 4.
      j = index - (this.count + 2);
      this.buf[this.count++] = (byte)(j >>> 8);
      this.buf[this.count++] = (byte)j;
      this.count += j;
      // One compression method, value 0.
      this.buf[this.count++] = 1;
      this.buf[this.count++] = 0;
      // Patches the record length (count - 5) and the 24-bit handshake body length (count - 9),
      // whose top byte is always 0.
      this.buf[3] = (byte)(this.count - 5 >>> 8);
      this.buf[4] = (byte)(this.count - 5);
      this.buf[6] = 0;
      this.buf[7] = (byte)(this.count - 5 - 4 >>> 8);
      this.buf[8] = (byte)(this.count - 5 - 4);
      this.pos = 5;
   }

   /**
    * Types 20 to 23 map to fixed labels. Any other type gets a prefix followed by the number.
    */
   static String contentTypeName(int type) {
      switch(type) {
      case 20:
         return strings[3];
      case 21:
         return strings[5];
      case 22:
         return strings[7];
      case 23:
         return strings[4];
      default:
         return strings[6] + type;
      }
   }

   /**
    * The payload after the MAC must be longer than length, and length must be below MAX_DATA. For
    * example, count 105 with MAC 20 gives a payload of 80, so length 79 fits and length 80 does
    * not.
    */
   boolean canFit(int length, CipherSpec cipherSpec) {
      if (this.count - 5 - cipherSpec.getMacSize() > length) {
         if (length >= HandshakeMessage.MAX_DATA) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   // First step of decoding the obfuscated string constants.
   private static char[] toXorChars(String value) {
      char[] chars = value.toCharArray();
      int length;
      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while (length == 0);

      chars[0] = (char)(chars[0] ^ 0x62);
      return chars;
   }

   // Second step of decoding the obfuscated string constants.
   private static String decodeString(char[] chars) {
      int index = 0;
      while (index < chars.length) {
         int key;
         switch(index % 5) {
         case 0:
            key = 17;
            break;
         case 1:
            key = 55;
            break;
         case 2:
            key = 2;
            break;
         case 3:
            key = 34;
            break;
         default:
            key = 98;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      return (new String(chars)).intern();
   }

   static {
      String[] sources = new String[]{
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         ""
      };
      String[] table = new String[31];
      for(int index = 0; index < table.length; ++index) {
         table[index] = decodeString(toXorChars(sources[index]));
      }

      strings = table;
      // The Debug instance is null when this debug option is not active. Every debug print checks
      // for null first.
      debug = Debug.getInstance(decodeString(toXorChars("")));
      empty = new byte[]{};
   }
}
