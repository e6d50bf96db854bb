/*
 * Lookup tables, built once in the static initializer, that map a small index to a 1-based number.
 * Each array is sized from OrdinalMapper.values for its key and filled with fixed index-to-number
 * pairs. Any slot not written keeps 0, which matches none of the stored numbers. Each write has
 * its own try block catching NoSuchFieldError, so a failure on one entry does not stop the rest.
 * An index past the end throws ArrayIndexOutOfBoundsException, which is not caught.
 */
package com.e1c.mobile.videocalls;

import enumutil.OrdinalMapper;

public abstract class OrdinalSwitchMaps {
  /**
   * Index 3 gives 1, 2 gives 2, 0 gives 3, 4 gives 4 and 1 gives 5, a full permutation of 1 to 5
   * when the array has five slots.
   */
  public static final int[] ordinalMap5;
  /**
   * Index 1 gives 1 and index 2 gives 2, but index 0 gives 3, unlike identityOrdinalMap3 where 0
   * gives 1.
   */
  public static final int[] rotatedOrdinalMap3;
  /**
   * Index i gives i + 1 for i from 0 to 2.
   */
  public static final int[] identityOrdinalMap3;
  /**
   * Indices 0 to 16 give 1 to 17, and 31 to 35 give the same number back. In the middle block 18
   * gives 18, 28 to 30 give 19 to 21, and 19 to 27 give 22 to 30.
   */
  public static final int[] ordinalMap36;

  static {
    // Must hold at least 36 slots, since index 35 is written below.
    ordinalMap36 = new int[(OrdinalMapper.values(36)).length];

    try {
      ordinalMap36[0] = 1;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[1] = 2;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[2] = 3;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[3] = 4;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[4] = 5;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[5] = 6;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[6] = 7;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[7] = 8;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[8] = 9;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[9] = 10;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[10] = 11;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[11] = 12;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[12] = 13;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[13] = 14;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[14] = 15;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[15] = 16;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[16] = 17;
    } catch (NoSuchFieldError ignored) {
    }

    // Index 17 is never written, so its slot keeps the default 0.
    try {
      ordinalMap36[18] = 18;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[28] = 19;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[29] = 20;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[30] = 21;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[19] = 22;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[20] = 23;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[21] = 24;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[22] = 25;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[23] = 26;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[24] = 27;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[25] = 28;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[26] = 29;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[27] = 30;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[31] = 31;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[32] = 32;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[33] = 33;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[34] = 34;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap36[35] = 35;
    } catch (NoSuchFieldError ignored) {
    }

    // Needs at least 3 slots, as index 2 is written.
    rotatedOrdinalMap3 = new int[(OrdinalMapper.values(3)).length];

    try {
      rotatedOrdinalMap3[1] = 1;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      rotatedOrdinalMap3[2] = 2;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      rotatedOrdinalMap3[0] = 3;
    } catch (NoSuchFieldError ignored) {
    }

    identityOrdinalMap3 = new int[(OrdinalMapper.values(3)).length];

    try {
      identityOrdinalMap3[0] = 1;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      identityOrdinalMap3[1] = 2;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      identityOrdinalMap3[2] = 3;
    } catch (NoSuchFieldError ignored) {
    }

    // Needs at least 5 slots, as index 4 is written.
    ordinalMap5 = new int[(OrdinalMapper.values(5)).length];

    try {
      ordinalMap5[3] = 1;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap5[2] = 2;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap5[0] = 3;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap5[4] = 4;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      ordinalMap5[1] = 5;
    } catch (NoSuchFieldError ignored) {
    }
  }
}
