/*
 * Shows a splash image for about two seconds, then hands control to KingoffMidlet. The constructor
 * loads the image from a resource that is decrypted in memory: the stream is read fully and a
 * 16-byte key is assembled from two decoded strings. decryptData then derives an RC4 key by SHA-1
 * over part of the header and that key, decrypts the body, checks an embedded SHA-1 digest and
 * returns the payload. start2 launches run, which repaints every 50 ms while the canvas is shown
 * and then calls finish. The RC4 and SHA-1 routines share instance state, so each must be keyed or
 * reset before use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas
    extends Canvas
    implements Runnable {
  private int frameDelay;
  private long duration;
  private long elapsed;
  public static MIDlet midlet;
  private Image image;
  /**
   * Expected first byte of an encrypted resource; decryptData rejects any other value.
   */
  private byte state = 2;
  /**
   * RC4 state: a permutation of 0..255 that rc4KeySchedule builds and rc4Transform stirs, with
   * rc4I and rc4J carrying the stream positions between calls.
   */
  private final byte[] rc4Box = new byte[256];
  private int rc4I;
  private int rc4J;
  /**
   * SHA-1 chaining values. byteCount grows by 512 per block, so it holds bits, and buffer keeps up
   * to 63 pending bytes.
   */
  private int hash0, hash1, hash2, hash3, hash4;
  private long byteCount;
  private int bufferLen;
  private byte[] buffer;
  private int[] words;
  private static String[] strings;
  /**
   * Table rewritten one entry per shown frame by decodeKey.
   */
  public static int[] keys = {
      2082271900, -1375990334, -301079675, -954898639, -1056169176, 44450599,
      -301079675, 230825861, -1796764128, 914142632, -158013554, -1247241381,
      2092279963, 359084296, -1796764128, 674843118, 1731266753, -954898639,
      2092279963, 914142632};
  /**
   * Index of the next keys entry for decodeKey; it keeps counting past 20, but writes stop there.
   */
  private int keyIndex = 0;

  static {
    // Each of the three strings is XORed with a repeating five-character pattern, with the
    // position modulo 5 choosing the character. The results fill strings[0..2], which serve as the
    // resource name and the two key halves.
    String str = "";
    String str0 = "";
    String str2 = "";
    int count = 0;

    char[] chars = str.toCharArray();
    for (int len = chars.length; len > count; count++) {
      chars[count] ^= (count % 5 == 0 ? '0' :
                       count % 5 == 1 ? 'i' :
                       count % 5 == 2 ? '2' :
                       count % 5 == 3 ? 'P' : '5');
    }
    str = new String(chars);

    chars = null;
    System.out.println("good");

    count = 0;
    chars = str0.toCharArray();
    for (int len = chars.length; len > count; count++) {
      chars[count] ^= (count % 5 == 0 ? '0' :
                       count % 5 == 1 ? 'i' :
                       count % 5 == 2 ? '2' :
                       count % 5 == 3 ? 'P' : '5');
    }
    str0 = new String(chars);

    chars = null;
    System.out.println("good");

    count = 0;
    chars = str2.toCharArray();
    for (int len = chars.length; len > count; count++) {
      chars[count] ^= (count % 5 == 0 ? '0' :
                       count % 5 == 1 ? 'i' :
                       count % 5 == 2 ? '2' :
                       count % 5 == 3 ? 'P' : '5');
    }
    str2 = new String(chars);

    chars = null;
    System.out.println("good");

    strings = new String[3];
    strings[0] = str;
    strings[1] = str0;
    strings[2] = str2;
  }

  /**
   * Standard RC4 key schedule: start from the identity permutation, then swap each entry i with
   * entry j, where j accumulates box values and key bytes cycling over key.length. Java bytes are
   * signed, but masking with 0xFF keeps j in 0..255 with the same result as unsigned sums. Both
   * stream positions are reset so output starts fresh.
   */
  private final void rc4KeySchedule(byte[] key) {
    for (int i = 0; i < 256; ++i) {
      rc4Box[i] = (byte) i;
    }
    int j = 0;
    for (int i = 0; i < 256; ++i) {
      j = (j + rc4Box[i] + key[i % key.length]) & 0xFF;
      final byte temp = rc4Box[i];
      rc4Box[i] = rc4Box[j];
      rc4Box[j] = temp;
    }
    rc4I = 0;
    rc4J = 0;
  }

  private final void rc4ApplyInPlace(byte[] data, int offset, int len) {
    rc4Transform(data, offset, data, offset, len);
  }

  /**
   * Generates one keystream byte per input byte and XORs it in. src and dst may be the same array,
   * as rc4ApplyInPlace uses, because each byte is read before its slot is written.
   */
  private final void rc4Transform(byte[] src, int srcOff, byte[] dst,
                                  int dstOff, int len) {
    int i = rc4I, j = rc4J;
    for (int k = 0; k < len; ++k) {
      i = (i + 1) & 0xFF;
      j = (j + rc4Box[i]) & 0xFF;
      final byte temp = rc4Box[i];
      rc4Box[i] = rc4Box[j];
      rc4Box[j] = temp;
      // The mask keeps t a valid index even when the summed signed box bytes are negative.
      final int t = (rc4Box[i] + rc4Box[j]) & 0xFF;
      dst[dstOff + k] = (byte) (src[srcOff + k] ^ rc4Box[t]);
    }
    rc4I = i;
    rc4J = j;
  }

  /**
   * Loads the standard SHA-1 initial chaining values and allocates fresh 64-byte block and 80-word
   * schedule arrays. sha1Finalize nulls these arrays, so this must run again before each new
   * digest.
   */
  private final void sha1Reset() {
    hash0 = 0x67452301;
    hash1 = 0xEFCDAB89;
    hash2 = 0x98BADCFE;
    hash3 = 0x10325476;
    hash4 = 0xC3D2E1F0;
    byteCount = 0;
    bufferLen = 0;
    hash4 = 0xC3D2E1F0;
    buffer = new byte[64];
    words = new int[80];
  }

  private final void sha1Update(byte[] src, int offset, int len) {
    // Handle partial buffers.
    if (bufferLen > 0) {
      // Example: with 60 bytes pending and 10 arriving, 4 bytes complete the block, it is hashed,
      // and the other 6 are buffered. If the input cannot fill the block, nothing is consumed here
      // and the whole input is appended below.
      int needed = 64 - bufferLen;
      if (len >= needed) {
        System.arraycopy(src, offset, buffer, bufferLen, needed);
        sha1Block(buffer, 0);
        bufferLen = 0;
        offset += needed;
        len -= needed;
      }
    }

    // Process all full blocks.
    while (len >= 64) {
      sha1Block(src, offset);
      offset += 64;
      len -= 64;
    }

    // Buffer any remaining bytes.
    System.arraycopy(src, offset, buffer, bufferLen, len);
    bufferLen += len;
  }

  /**
   * Finishes the running hash and returns its 20 bytes; buffer is null afterwards, so sha1Reset
   * must precede any further update.
   */
  private final byte[] sha1Digest() {
    byte[] result = new byte[20];
    sha1Finalize(result, 0);
    return result;
  }

  /**
   * Writes value big-endian, most significant byte first.
   */
  private static void writeInt(byte[] data, int offset, int value) {
    data[offset] = (byte) (value >>> 24);
    data[offset + 1] = (byte) (value >>> 16);
    data[offset + 2] = (byte) (value >>> 8);
    data[offset + 3] = (byte) value;
  }

  private final void sha1Finalize(byte[] out, int offset) {
    // When buffer is null the digest was already finalized, so only the stored chaining values are
    // written out again.
    if (buffer != null) {
      // Total message length in bits.
      long totalBits = byteCount + ((long) bufferLen << 3);

      // Append padding to the buffer.
      int i = bufferLen;
      // The 0x80 byte is the single 1 bit that SHA-1 padding appends after the message.
      buffer[i++] = (byte) 0x80;
      // The length needs the last 8 bytes, so once more than 56 bytes are used this block is
      // zero-filled and hashed, and the length goes in a fresh block. Example: 60 pending bytes
      // make i = 61, so a second block is needed.
      if (i > 56) {
        // Spill over into a second block.
        while (i < 64) {
          buffer[i++] = 0;
        }
        sha1Block(buffer, 0);
        i = 0;
      }
      // Zero the buffer up to where the 64-bit big-endian integer
      // representing the bit count is stored.
      while (i < 56) {
        buffer[i++] = 0;
      }
      // Store the 64-bit big-endian bit count and process the final block.
      writeInt(buffer, 56, (int) (totalBits >> 32));
      writeInt(buffer, 60, (int) totalBits);
      sha1Block(buffer, 0);

      // Dispose of the buffers after the final iteration.
      buffer = null;
      words = null;
    }

    // Store the intermediate state into the output array.
    writeInt(out, offset, hash0);
    writeInt(out, offset + 4, hash1);
    writeInt(out, offset + 8, hash2);
    writeInt(out, offset + 12, hash3);
    writeInt(out, offset + 16, hash4);
  }

  private final void sha1Block(byte[] data, int offset) {
    int[] w = words;

    // Read first 64 bytes as 16 big-endian 32-bit integers.
    for (int t = 0; t < 16; ++t, offset += 4) {
      // The first byte needs no mask, because the 24-bit shift pushes its sign-extended bits out
      // of the int.
      w[t] = (data[offset] << 24) |
          ((data[offset + 1] & 0xFF) << 16) |
          ((data[offset + 2] & 0xFF) << 8) |
          (data[offset + 3] & 0xFF);
    }

    // Expand the 16 words into 80.
    for (int t = 16; t < 80; ++t) {
      // Schedule word t is the 1-bit left rotation of the XOR of words t-3, t-8, t-14 and t-16.
      int ww = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
      w[t] = (ww << 1) | (ww >>> 31);
    }

    int a = hash0;
    int b = hash1;
    int c = hash2;
    int d = hash3;
    int e = hash4;
    int t = 0;

    // Eighty rounds in four groups of twenty, each with its own boolean function and constant;
    // every round rotates a left by 5, rotates b left by 30 and moves the five registers down one
    // place.
    for (; t < 20; ++t) {
      int it = ((a << 5) | (a >>> (32 - 5))) +
          ((b & c) | (~b & d)) +
          e + w[t] + 0x5A827999;
      e = d;
      d = c;
      c = (b << 30) | (b >>> (32 - 30));
      b = a;
      a = it;
    }

    for (; t < 40; ++t) {
      int it = ((a << 5) | (a >>> (32 - 5))) + (b ^ c ^ d) + e + w[t] +
          0x6ED9EBA1;
      e = d;
      d = c;
      c = (b << 30) | (b >>> (32 - 30));
      b = a;
      a = it;
    }

    for (; t < 60; ++t) {
      int it = ((a << 5) | (a >>> (32 - 5))) +
          ((b & c) | (b & d) | (c & d)) +
          e + w[t] + 0x8F1BBCDC;
      e = d;
      d = c;
      c = (b << 30) | (b >>> (32 - 30));
      b = a;
      a = it;
    }

    for (; t < 80; ++t) {
      int it = ((a << 5) | (a >>> (32 - 5))) + (b ^ c ^ d) + e + w[t] +
          0xCA62C1D6;
      e = d;
      d = c;
      c = (b << 30) | (b >>> (32 - 30));
      b = a;
      a = it;
    }

    hash0 += a;
    hash1 += b;
    hash2 += c;
    hash3 += d;
    hash4 += e;
    // Adds 512 because byteCount counts bits, matching the bit total that sha1Finalize encodes.
    byteCount += 512;
  }

  /**
   * Constructor for the SplashCanvas object.
   */
  public SplashCanvas() {
  }

  /**
   * Sets the static midlet before loadImage so that its failure path can call notifyDestroyed,
   * then makes this canvas current.
   */
  public SplashCanvas(MIDlet midlet) {
    frameDelay = 50;
    duration = 2000L;
    elapsed = 0L;
    SplashCanvas.midlet = midlet;
    loadImage();
    setFullScreenMode(true);
    Display.getDisplay(midlet).setCurrent(this);
  }

  /**
   * Gets the foreignDisplayable attribute of the SplashCanvas class.
   *
   * @return The foreignDisplayable value
   */
  public static Displayable getForeignDisplayable() {
    // Returns the current Displayable unless there is none or it is a SplashCanvas.
    return (Display.getDisplay(midlet).getCurrent() == null ? null :
            Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas ?
            null :
            Display.getDisplay(midlet).getCurrent());
  }

  public final void start2() {
    (new Thread(this)).start();
  }

  public final void run() {
    long newTime;
    long startTime;
    // Time counts only while the canvas is shown, so the splash lasts until it has been visible
    // for about 2000 ms. Example: a 20 ms frame sleeps 30 ms and adds 30, while a frame of 50 ms
    // or more adds 50.
    while (elapsed <= duration) {
      if (isShown()) {
        startTime = System.currentTimeMillis();
        // Rewrites one keys entry per shown frame, so the first 20 such frames convert the whole
        // table.
        decodeKey();
        repaint();
        serviceRepaints();
        newTime = (int) (System.currentTimeMillis() - startTime);
        if ((int) newTime < frameDelay) {
          try {
            Thread.sleep(frameDelay - (int) newTime);
          } catch (Exception ex) {
          }
          elapsed += frameDelay - (int) newTime;
        } else {
          elapsed += frameDelay;
        }
      }
    }
    onFinish();
    try {
      // finish casts midlet to KingoffMidlet; that cast or any hand-over exception is printed here
      // and otherwise dropped.
      finish();
    } catch (Exception ex1) {
      ex1.printStackTrace();
    }
  }

  private final void onFinish() {
  }

  private final void loadImage() {
    try {
      // The resource is looked up through the Class of a String, under the name decoded from
      // strings[0]. Any failure, including a null return from readEncryptedResource, prints the
      // error and ends the MIDlet.
      byte[] data = readEncryptedResource(xorDecode("").getClass().getResourceAsStream(
          xorDecode(strings[0])));
      image = Image.createImage(data, 0, data.length);
    } catch (Exception ex) {
      ex.printStackTrace();
      midlet.notifyDestroyed();
    }
  }

  public final byte[] readEncryptedResource(InputStream utf) {
    byte[] buf = new byte[1024];
    InputStream in = utf;

    int ln = -1;
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      // Reads until read returns 0 or -1, collecting the whole stream in bo.
      while ( (ln = in.read(buf)) > 0) {
        bo.write(buf, 0, ln);
      }
      byte[] input = bo.toByteArray();
      // The key is 16 bytes: the first 8 bytes of one decoded string followed by the first 8 of
      // another. Each string must yield at least 8 bytes, or arraycopy throws and null is
      // returned.
      byte[] key = new byte[16];
      System.arraycopy(xorDecode(strings[2]).getBytes(), 0, key, 0, 8);
      System.arraycopy(xorDecode(strings[1]).getBytes(), 0, key, 8, 8);
      // Any exception, including a format rejected by decryptData, makes this method return null.
      return decryptData(key, input);
    } catch (Exception e) {

    }
    return null;
  }

  private final void decodeKey() {
    // Replaces keys[keyIndex] with xorDecode of the one-character string built from its low 16
    // bits.
    if (keyIndex < 20) {
      keys[keyIndex] = xorDecode((new StringBuffer()).append("").append(
          (char) keys[keyIndex]).toString()).charAt(0);
    }
    keyIndex++;
  }

  /**
   * Shows SplashCanvas2 through initialize, then calls resumeGame, which in KingoffMidlet just
   * returns.
   */
  public final void finish() throws Exception {
    ( (KingoffMidlet) midlet).initialize();
    ( (KingoffMidlet) midlet).resumeGame();
  }

  protected final void paint(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0xFFFFFF);
    if (image != null) {
      // Anchor 0x3 is HCENTER|VCENTER, which centres the image on the canvas.
      g.drawImage(image, getWidth() / 2, getHeight() / 2, 0x3);
    }
  }

  /**
   * Expected input: byte 0 equals state, bytes 1-7 are mixed into the key, and everything from
   * byte 8 on is RC4 ciphertext. Once decrypted it holds a 4-byte length, a 4-byte -1 marker and
   * the payload, then a 20-byte SHA-1 over the plain 8-byte header and all decrypted bytes before
   * the digest.
   */
  private final byte[] decryptData(byte[] key, byte[] input) {
    final int fullLen = input.length;

    // Ensure a minimum length for a valid message.
    if (fullLen < 36) {
      // 36 bytes is 8 header bytes, plus 8 bytes of length and marker, plus the 20-byte digest:
      // the size of a message with an empty payload.
      throw new IllegalArgumentException();
    }

    // Validate the message version.
    int version = input[0];
    if (version != this.state) {
      throw new IllegalArgumentException();
    }

    // Initialize the RC4 cipher.
    sha1Reset();
    sha1Update(input, 1, 7);
    sha1Update(key, 0, key.length);
    // The RC4 key is the 20-byte SHA-1 of input bytes 1-7 followed by the 16-byte key.
    rc4KeySchedule(sha1Digest());

    // Decrypt everything after the 8-byte header into a new array.
    byte[] fullData = new byte[fullLen - 8];
    rc4Transform(input, 8, fullData, 0, fullLen - 8);

    // Check the SHA-1 digest stored in the last 20 decrypted bytes.
    sha1Reset();
    sha1Update(input, 0, 8);
    // fullLen - 28 is the decrypted length minus the 20-byte digest. Example: a 100-byte input
    // decrypts to 92 bytes; the first 72 are hashed and the last 20 are compared.
    sha1Update(fullData, 0, fullLen - 28);
    byte[] digest = sha1Digest();
    for (int i = 0; i < 20; ++i) {
      if (digest[i] != fullData[fullLen - 28 + i]) {
        throw new IllegalArgumentException();
      }
    }

    // Read the data length and the marker that must be -1.
    int dataLen = readInt(fullData, 0);
    int checkSum = readInt(fullData, 4);

    // fullLen - 36 payload bytes are copied, and dataLen only sizes the result. It must therefore
    // be at least that count or arraycopy throws; any extra bytes stay zero.
    byte[] data = new byte[dataLen];
    if (checkSum == -1) {
      System.arraycopy(fullData, 8, data, 0, fullLen - 36);
      return data;
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Reads four bytes big-endian; masking each byte stops sign extension.
   */
  private static int readInt(byte[] data, int offset) {
    return
        ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) |
        ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
  }

  /**
   * Subtracts 1 from each char, then XORs it with its index. Example: "bc" becomes 'a' ^ 0 = 'a'
   * and 'b' ^ 1 = 'c', giving "ac".
   */
  public static String xorDecode(String input) {
    char[] chars = new char[input.length()];
    input.getChars(0, input.length(), chars, 0);
    char mask = 0;
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) ( (chars[i] - 1) ^ mask++);
    }
    return new String(chars);
  }
}
