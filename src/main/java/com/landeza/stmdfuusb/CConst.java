/*
 * Byte-size constants built as multiples of 1024, from 1 KiB to 2 MiB, e.g. SIZE_64_K is 65536.
 */
package com.landeza.stmdfuusb;

public class CConst {
    static final public int    SIZE_1_K  = 1 * 1024;
    static final public int    SIZE_2_K  = 2 * 1024;
    static final public int    SIZE_4_K  = 4 * 1024;
    static final public int    SIZE_8_K  = 8 * 1024;
    static final public int    SIZE_16_K = 16 * 1024;
    static final public int    SIZE_32_K = 32 * 1024;
    static final public int    SIZE_64_K = 64 * 1024;
    static final public int    SIZE_128_K = 128 * 1024;
    static final public int    SIZE_256_K = 256 * 1024;
    static final public int    SIZE_512_K = 512 * 1024;
    /**
     * SIZE_1_M is 1048576 and SIZE_2_M is 2097152, both well within int range.
     */
    static final public int    SIZE_1_M  = 1024 * 1024;
    static final public int    SIZE_2_M  = 2 * 1024 * 1024;
}
