/*
 * Holds integer constants used elsewhere in the program to talk to STM32 microcontrollers: codes
 * for chip series, core types and flash-controller types, register addresses, register offsets,
 * bit masks, unlock keys, core ID words and chip ID numbers. There is no state or behaviour; every
 * field is a compile-time constant, so its value is inlined into the classes that use it. Many
 * addresses are a base such as FLASH_REG_BASE, FLASH_REG_BASE_H7 or FLASH_REG_BASE_F4 plus an
 * offset, while the *_OFF fields are bare offsets for a caller to add to a base. Several different
 * names share one value, so a value alone cannot tell which name was meant.
 */
package com.landeza.stmdfuusb;

public class CStm32Const {
    /**
     * Series codes run from 0 (the NS value) to 17, with no series using 5, so code cannot treat
     * the range as gap-free.
     */
    public final static int SERIES_NS = 0;
    public final static int SERIES_F0 = 1;
    public final static int SERIES_F1 = 2;
    public final static int SERIES_F2 = 3;
    public final static int SERIES_F3 = 4;
    public final static int SERIES_F7 = 6;
    public final static int SERIES_L0 = 7;
    public final static int SERIES_L1 = 8;
    public final static int SERIES_L4 = 9;
    public final static int SERIES_L4P = 10;
    public final static int SERIES_L5 = 11;
    public final static int SERIES_G0 = 12;
    public final static int SERIES_G4 = 13;
    public final static int SERIES_H7 = 14;
    public final static int SERIES_MP1 = 15;
    public final static int SERIES_WB = 16;
    public final static int SERIES_WL = 17;
    /**
     * The *_GENERAL codes start at 101, so they never collide with the plain series codes 0 to 17
     * above.
     */
    public final static int SERIES_F0_GENERAL = 101;
    public final static int SERIES_L0_GENERAL = 102;
    public final static int SERIES_G0_GENERAL = 103;
    public final static int SERIES_F4_GENERAL = 104;
    public final static int SERIES_L5_GENERAL = 105;

    /**
     * Core codes 0 to 6, with 0 as the NS value, as in the series and flash type groups.
     */
    public final static int CORE_NS = 0;
    public final static int CORE_CORTEX_M0 = 1;
    public final static int CORE_CORTEX_M0P = 2;
    public final static int CORE_CORTEX_M1 = 3;
    public final static int CORE_CORTEX_M3 = 4;
    public final static int CORE_CORTEX_M4 = 5;
    public final static int CORE_CORTEX_M7 = 6;

    public final static int ADDRESS_OPTION_BYTE_START_L0 = 0x1FF80000;

    /**
     * FLASH_REG_BASE is the base for the addresses below it; for example FLASH_KEYR is 0x40022000
     * + 4 = 0x40022004 and FLASH_OBR is 0x40022000 + 0x1C = 0x4002201C.
     */
    public final static int FLASH_REG_BASE = 0x40022000;
    public final static int FLASH_KEY1 = 0x45670123;
    /**
     * 0xCDEF89AB is above Integer.MAX_VALUE, so as a Java int it is negative; compare or print
     * such values unsigned (Integer.toUnsignedString, or & 0xFFFFFFFFL) and never rely on their
     * sign. The same holds for every constant here whose eight-digit hex form starts with 8 or
     * higher.
     */
    public final static int FLASH_KEY2 = 0xCDEF89AB;
    public final static int   FLASH_KEYR = FLASH_REG_BASE + 4;
    public final static int   FLASH_CR = FLASH_REG_BASE + 0x10;
    /**
     * Offsets here mix decimal and hex: 12 is 0x0C, giving 0x4002200C, and FLASH_CR at 0x10
     * follows at 0x40022010.
     */
    public final static int   FLASH_SR = FLASH_REG_BASE + 12;
    public final static int   FLASH_AR = FLASH_REG_BASE + 0x14;
    public final static int   FLASH_OBR = FLASH_REG_BASE + 0x1C;
    /**
     * Written with seven hex digits, this is the same value as 0x08192A3B.
     */
    public final static int   OPT_KEY1_F4 = 0x8192A3B;
    public final static int   OPT_KEY2_F4 = 0x4C5D6E7F;
    /**
     * These *_OFF fields are offsets, not addresses; they only reach a register once added to a
     * base, as FLASH_WRPR does below: 0x40022000 + 0x20 = 0x40022020.
     */
    public final static int     FLASH_OPTKEYR_OFF = 0x14;
    public final static int     FLASH_SR_OFF = 0x18;
    public final static int     FLASH_OBR_OFF = 0x1C;
    public final static int     FLASH_WRPR_OFF = 0x20;
    public final static int     FLASH_WRPR2_OFF = 0x80;
    public final static int     FLASH_WRPR3_OFF = 0x84;
    public final static int     FLASH_WRPR4_OFF = 0x88;
    public final static int   FLASH_WRPR = FLASH_REG_BASE + FLASH_WRPR_OFF;
    /**
     * These offsets equal numbers used above under other names: FLASH_REG_BASE + FLASH_PRGKEYR_OFF
     * is 0x40022010, the same address as FLASH_CR.
     */
    public final static int   FLASH_PRGKEYR_OFF = 0x10;
    public final static int   FLASH_PEKEYR_OFF = 0x0C;
    public final static int   FLASH_PDKEYR_OFF = 0x08;
    public final static int   FLASH_PECR_OFF = 0x04;
    /**
     * FLASH_OPTKEYR and FLASH_L4_KEYR both resolve to 0x40022008, and FLASH_L4_OPT_KEYR to
     * 0x4002200C, the same address as FLASH_SR.
     */
    public final static int   FLASH_OPTKEYR = FLASH_REG_BASE + 0x08;
    public final static int   FLASH_L4_KEYR = FLASH_REG_BASE + 0x08;
    public final static int   FLASH_L4_OPT_KEYR = FLASH_REG_BASE + 0x0C;
    /**
     * These L4 offsets are decimal: 20 = 0x14 gives 0x40022014 (equal to FLASH_AR), 16 = 0x10
     * gives 0x40022010 (equal to FLASH_CR), and 32 = 0x20 gives FLASH_L4_OPTR the same address as
     * FLASH_WRPR.
     */
    public final static int   FLASH_L4_CR = FLASH_REG_BASE + 20;
    public final static int   FLASH_L4_SR = FLASH_REG_BASE + 16;
    public final static int   FLASH_L4_OPTR = FLASH_REG_BASE + 32;
    public final static int   FLASH_L4_WRP1AR = FLASH_REG_BASE + 0x2C;
    public final static int   FLASH_L4_WRP1BR = FLASH_REG_BASE + 0x30;
    public final static int   FLASH_L4_WRP2AR = FLASH_REG_BASE + 0x4C;
    public final static int   FLASH_L4_WRP2BR = FLASH_REG_BASE + 0x50;
    /**
     * MASK_* fields are bit masks meant for & and |; a one-bit mask such as 2 selects bit 1, so
     * (value & MASK_FLASH_OBR_RDPRT) != 0 tests that bit.
     */
    public final static int     MASK_FLASH_OBR_RDPRT = 2;
    public final static int     MASK_FLASH_CR_PG = 1;
    public final static int     MASK_FLASH_CR_OPTPG = 0x0010;       // Option byte programming
    public final static int     MASK_FLASH_CR_STRT = 0x0040;
    public final static int     MASK_FLASH_CR_LOCK = 0x0080;        // FPEC and FLASH_CR are locked
    public final static int     MASK_FLASH_CR_OPTER = 0x0020;
    public final static int     MASK_FLASH_CR_OPTWRE = 0x200;
    public final static int     MASK_FLASH_CR_MER = 4;              // Mass erase
    /**
     * MASK_FLASH_CR_PER and MASK_FLASH_CR_SER are both 2, so a set bit 1 matches either name.
     */
    public final static int     MASK_FLASH_CR_PER = 2; 
    public final static int     MASK_FLASH_CR_SER = 2;
    public final static int     MASK_FLASH_CR_MER1 = 0x8000;
    public final static int     MASK_FLASH_CR_OBL_LAUNCH = 0x2000;  // Force Option Byte loading
    public final static int     MASK_FLASH_SR_EOP = 0x0020;
    public final static int     MASK_FLASH_SR_BSY = 1;
    public final static int     MASK_FLASH_SR_WRPRTERR = 0x0010;
    /**
     * Flash type codes 0 to 2 are here, with FLASH_TYPE_F4 = 3, FLASH_TYPE_L4 = 4 and
     * FLASH_TYPE_H7 = 5 declared further down; all six are distinct.
     */
    public final static int   FLASH_TYPE_NS = 0;
    public final static int   FLASH_TYPE_F0 = 1;
    public final static int   FLASH_TYPE_L0 = 2;
    /**
     * FLASH_REG_L0_BASE has the same value as FLASH_REG_BASE, so an L0 offset added to either
     * gives the same address, e.g. FLASH_PECR_OFF gives 0x40022004.
     */
    public final static int     FLASH_REG_L0_BASE = 0x40022000;
    public final static int     FLASH_ACR_OFF = 0;
    public final static int     OPT_KEY1_L0 = 0xFBEAD9C8;
    public final static int     OPT_KEY2_L0 = 0x24252627;
    /**
     * A zero offset makes FLASH_ACR equal to FLASH_REG_BASE itself, 0x40022000.
     */
    public final static int     FLASH_ACR = FLASH_REG_BASE + FLASH_ACR_OFF;
    /**
     * In bit positions: PROG is bit 3, ERASE bit 9, OPTLOCK bit 2 and OBL_LAUNCH bit 18; the SR
     * masks below are bits 1, 0 and 8.
     */
    public final static int     MASK_FLASH_L0_PECR_PROG = 8;                 // Prog bit
    public final static int     MASK_FLASH_L0_PECR_ERASE = 0x200;             // Erase bit
    public final static int     MASK_FLASH_L0_PECR_OPTLOCK = 4;               // Option lock bit
    public final static int     MASK_FLASH_L0_PECR_OBL_LAUNCH = 0x00040000;   // Force Option Byte loading
    public final static int     MASK_FLASH_L0_SR_EOP = 0x00000002;            // End Of Programming (EOP) flag
    public final static int     MASK_FLASH_L0_SR_BSY = 0x00000001;            // Busy flag
    public final static int     MASK_FLASH_L0_SR_WRPRTERR = 0x00000100;       // Write Protected error

    public final static int   FLASH_TYPE_H7 = 5;
    public final static int     FLASH_REG_DMA_BASE_G0   = 0x40020000;
    /**
     * H7 addresses are FLASH_REG_BASE_H7 (0x52002000) plus an offset, and each second-bank
     * register is its first-bank one moved by 0x100: KEYR 0x04/0x104, CR 0x0C/0x10C, SR
     * 0x10/0x110, CCR 0x14/0x114, WPSN_CUR 0x38/0x138.
     */
    public final static int     FLASH_REG_BASE_H7   = 0x52002000;
    public final static int       FLASH_H7_KEYR1  = FLASH_REG_BASE_H7 + 0x04;
    public final static int       FLASH_H7_OPTKEYR  = FLASH_REG_BASE_H7 + 8;
    public final static int       FLASH_H7_CR1    = FLASH_REG_BASE_H7 + 0x0C;
    public final static int       FLASH_H7_SR1    = FLASH_REG_BASE_H7 + 0x10;
    public final static int       FLASH_H7_CCR1   = FLASH_REG_BASE_H7 + 0x14;
    public final static int       FLASH_H7_OPTCR  = FLASH_REG_BASE_H7 + 0x18;
    public final static int       FLASH_H7_OPTSR_CUR = FLASH_REG_BASE_H7 + 0x1C;
    public final static int       FLASH_H7_OPTSR_PRG = FLASH_REG_BASE_H7 + 0x20;
    public final static int       FLASH_H7_WPSN_CUR1R = FLASH_REG_BASE_H7 + 0x38;
    public final static int       FLASH_H7_CR2    = FLASH_REG_BASE_H7 + 0x10C;
    public final static int       FLASH_H7_SR2    = FLASH_REG_BASE_H7 + 0x110;
    public final static int       FLASH_H7_CCR2   = FLASH_REG_BASE_H7 + 0x114;
    public final static int       FLASH_H7_WPSN_CUR2R = FLASH_REG_BASE_H7 + 0x138;
    public final static int       MASK_FLASH_H7_OPTCR_LOCK = 1;
    public final static int       MASK_FLASH_H7_OPTCR_START = 2;
    public final static int       MASK_FLASH_H7_OPTCR_MER = 0x10;
    public final static int       MASK_FLASH_H7_OPTSR_BUSY    = 1;
    /**
     * The H7 CR START mask is bit 7; the H7 CR SER mask, declared near the end of the class, is 4
     * (bit 2).
     */
    public final static int       MASK_FLASH_H7_CR_START = 0x80;
    public final static int       MASK_FLASH_H7_CR_LOCK = 1;
    public final static int       MASK_FLASH_H7_SR_BSY    = 1;
    public final static int       MASK_FLASH_H7_SR_QW = 4;
    public final static int       MASK_FLASH_H7_SR_WRPERR = 0x20000;
    /**
     * FLASH_REG_L_BASE repeats FLASH_REG_BASE_F4 (0x40023C00); the F4 addresses below are all
     * built from FLASH_REG_BASE_F4, e.g. FLASH_F4_CR = 0x40023C10.
     */
    public final static int       FLASH_REG_BASE_F4   = 0x40023C00;
    public final static int       FLASH_REG_L_BASE   = 0x40023C00;
    public final static int         FLASH_F4_KEYR   = FLASH_REG_BASE_F4 + 4;
    public final static int         FLASH_F4_SR = FLASH_REG_BASE_F4 + 12;
    public final static int         FLASH_F4_CR = FLASH_REG_BASE_F4 + 0x10;
    public final static int         FLASH_F4_OPT_KEYR = FLASH_REG_BASE_F4 + 8;
    public final static int         FLASH_F4_OPT_CR = FLASH_REG_BASE_F4 + 0x14;
    public final static int         FLASH_F4_OPT_CR1 = FLASH_REG_BASE_F4 + 0x18;
    /**
     * MASK_FLASH_F4_SR_BSY and MASK_FLASH_F4_CR_STRT both equal 0x10000 (bit 16); only the
     * register they are applied to tells them apart.
     */
    public final static int         MASK_FLASH_F4_SR_BSY = 0x10000;
    public final static int         MASK_FLASH_F4_SR_WRPRTERR = 0x10;
    public final static int         MASK_FLASH_F4_SR_EOP = 1;
    public final static int         MASK_FLASH_F4_CR_STRT = 0x10000;
    /**
     * 0x80000000 is Integer.MIN_VALUE in Java, so test it with (value & MASK_FLASH_F4_CR_LOCK) !=
     * 0; a > 0 test fails because the masked result is negative.
     */
    public final static int         MASK_FLASH_F4_CR_LOCK = 0x80000000;
    /**
     * 0xF8 covers bits 3 to 7, whose lowest bit matches FLASH_F4_CR_SNB = 3; a number n shifted
     * left by 3 stays inside the mask for n from 0 to 31, e.g. 5 << 3 = 0x28.
     */
    public final static int         FLASH_F4_CR_SNB_MASK = 0xF8;
    public final static int         FLASH_F4_CR_SNB = 3;
    public final static int         FLASH_F4_CR_SER = 1;
    public final static int         MASK_FLASH_F4_OPTCR_OPTLOCK = 1;
    public final static int         MASK_FLASH_F4_OPTCR_OPTSTRT = 2;
    public final static int         MASK_FLASH_F4_OPTCR_SPRMOD = 0x80000000;

    public final static int   FLASH_TYPE_L4   = 4;

    /**
     * These two masks are bits 11 and 12; MASK_RCC_WWDGEN_G0 further down has the same value
     * 0x800.
     */
    public final static int MASK_FLASH_DBGMCU_APB1_FZ_WWDG_STOP = 0x00000800;
    public final static int MASK_FLASH_DBGMCU_APB1_FZ_IWDG_STOP = 0x00001000;
    /**
     * In bit positions: STRT 16, OPTSTRT 17, OBL_LAUNCH 27, OPTLOCK 30 and LOCK 31, the last being
     * negative as a Java int.
     */
    public final static int MASK_FLASH_L4_CR_STRT = 0x00010000;
    public final static int MASK_FLASH_L4_CR_OPTSTRT = 0x00020000;
    public final static int MASK_FLASH_L4_CR_OPTLOCK = 0x40000000;
    public final static int MASK_FLASH_L4_CR_LOCK = 0x80000000;
    public final static int MASK_FLASH_L4_CR_OBL_LAUNCH = 0x08000000;
    /**
     * MASK_FLASH_L4_SR_BSY has the same value as MASK_FLASH_L4_CR_STRT (0x10000); its meaning
     * depends on which register it is applied to.
     */
    public final static int MASK_FLASH_L4_SR_BSY = 0x00010000;
    public final static int MASK_FLASH_L4_SR_EOP = 0x00000001;
    public final static int MASK_FLASH_L4_SR_WRPERR = 0x00000010;
    public final static int MASK_FLASH_L4_SR_PEMPTY = 0x00020000;

    public final static int  MASK_RCC_WWDGEN_G0 = 0x800;
    public final static int  MASK_RCC_DBGEN_G0 = 0x08000000;
    public final static int  MASK_RCC_DBGEN_L0 = 0x00400000;
    public final static int  MASK_FLASH_H7_CR_SER = 4;
    public final static int  FLASH_H7_KEYR2  = FLASH_REG_BASE_H7 + 0x104;

    /**
     * STM32F3_CORE_ID, STM32F4_CORE_ID and STM32L_CORE_ID below all alias CORE_M4_R0 (0x2BA01477),
     * so an ID word equal to it matches all three names and cannot pick one of them.
     */
    public final static int CORE_M3_R1 = 0x1BA00477;
    public final static int CORE_M3_R2 = 0x4BA00477;
    public final static int CORE_M4_R0 = 0x2BA01477;

    public final static int STM32VL_CORE_ID = 0x1BA01477;
    public final static int STM32F3_CORE_ID = CORE_M4_R0;
    public final static int STM32F0_CORE_ID = 0x0BB11477;
    public final static int STM32F4_CORE_ID = CORE_M4_R0;
    public final static int STM32L_CORE_ID = CORE_M4_R0;

    public final static int STM32_FLASH_BASE = 0x08000000;
    public final static int STM32_SRAM_BASE = 0x20000000;

    /**
     * Chip ID numbers are 12-bit values between 0x410 and 0x483, and all 55 in this class are
     * distinct, so each can serve as its own switch case label.
     */
    public final static int STM32_CHIPID_F1_LOW = 0x412;
    public final static int STM32_CHIPID_F1_MEDIUM = 0x410;
    public final static int STM32_CHIPID_F1_XL = 0x430;
    public final static int STM32_CHIPID_F1_HIGH = 0x414;
    public final static int STM32_CHIPID_F1_VL_MEDIUM_LOW = 0x420;
    public final static int STM32_CHIPID_F1_VL_HIGH = 0x428;
    public final static int STM32_CHIPID_F1_CONN = 0x418;
    public final static int STM32_CHIPID_F2 = 0x411;
    public final static int STM32_CHIPID_F4 = 0x413;
    public final static int STM32_CHIPID_F4_DSI = 0x434;
    public final static int STM32_CHIPID_F4_HD = 0x419;
    public final static int STM32_CHIPID_F4_LP = 0x423;
    public final static int STM32_CHIPID_F4_DE = 0x433;
    public final static int STM32_CHIPID_F0_SMALL = 0x444;
    public final static int STM32_CHIPID_F04     = 0x445;
    public final static int STM32_CHIPID_F09X   = 0x442;
    public final static int STM32_CHIPID_F3_SMALL = 0x439;
    public final static int STM32_CHIPID_F0_CAN = 0x448;
    public final static int STM32_CHIPID_F3 = 0x422;
    public final static int STM32_CHIPID_F334 = 0x438;
    public final static int STM32_CHIPID_F303_HIGH = 0x446;

    public final static int STM32_CHIPID_L1_MEDIUM = 0x416;
    public final static int STM32_CHIPID_L152_RE = 0x437;
    public final static int STM32_CHIPID_L1_MEDIUM_PLUS = 0x427;
    public final static int STM32_CHIPID_L1_CAT2 = 0x429;
    public final static int STM32_CHIPID_L1_HIGH = 0x436;
    public final static int STM32_CHIPID_L0_CAT3 = 0x417;
    public final static int STM32_CHIPID_L0_CAT5 = 0x447;
    public final static int STM32_CHIPID_L0_CAT2 = 0x425;
    public final static int STM32_CHIPID_L0_CAT1 = 0x457;
    public final static int STM32_CHIPID_L4     = 0x415;
    public final static int STM32_CHIPID_L4_EXT = 0x462;
    public final static int STM32_CHIPID_L41X_2X = 0x464;
    public final static int STM32_CHIPID_L4_X2 = 0x435;
    public final static int STM32_CHIPID_L4_X6 = 0x461;
    public final static int STM32_CHIPID_L4_R_S = 0x470;
    public final static int STM32_CHIPID_L4_P_Q = 0x471;

    public final static int STM32_CHIPID_F7_4X_5X = 0x449;
    public final static int STM32_CHIPID_F412 = 0x441;
    public final static int STM32_CHIPID_F410 = 0x458;
    public final static int STM32_CHIPID_F7_6X_7X = 0x451;
    public final static int STM32_CHIPID_F446 = 0x421;
    public final static int STM32_CHIPID_F7_2X_3X = 0x452;
    public final static int STM32_CHIPID_F37x = 0x432;
    public final static int STM32_CHIPID_F411RE = 0x431;
    public final static int STM32_CHIPID_F413_23 = 0x463;

    public final static int STM32_CHIPID_F0 = 0x440;
    public final static int STM32_CHIPID_G03_4  = 0x466;
    public final static int STM32_CHIPID_G07_8  = 0x460;
    public final static int STM32_CHIPID_G4_CAT2= 0x468;
    public final static int STM32_CHIPID_G4_CAT3= 0x469;
    public final static int STM32_CHIPID_G4_CAT4= 0x479;

    public final static int STM32_CHIPID_H7_4X_5X = 0x450;
    public final static int STM32_CHIPID_H7_AX_BX = 0x480;
    public final static int STM32_CHIPID_H7_2X_3X = 0x483;

    public final static int FLASH_TYPE_F4 = 3;

    /**
     * Peripheral registers sit in the 0x4000_0000 to 0x5C00_0000 range and core registers from
     * 0xE000_0000 up; the latter are negative as Java ints.
     */
    public final static int REG_IWDG_KR = 0x40003000;
    public final static int REG_WWDG_CR = 0x40002C00;
    public final static int REG_WWDG_CFR = 0x40002C04;
    public final static int REG_MPU_CTRL = 0xE000ED94;
    public final static int REG_ITM_LA = 0xE0000FB0;
    public final static int REG_TPIU_FFC = 0xE0040304;
    public final static int REG_TPIU_CSPSR = 0xE0040004;
    public final static int REG_TPIU_ACPR = 0xE0040010;
    public final static int REG_TPIU_SPPR = 0xE00400F0;
    public final static int REG_DWT_CTRL = 0xE0001000;
    public final static int REG_ITM_TER0 = 0xE0000E00;
    public final static int REG_ITM_TPR = 0xE0000E40;
    public final static int REG_ITM_TCR = 0xE0000E80;
    public final static int REG_DBGMCU_CR = 0xE0042004;
    public final static int REG_DBGMCU_IDCODE = 0xE0042000;
    /**
     * The IDCODE register has three addresses here, 0xE0042000, 0x40015800 for the M0 name and
     * 0x5C001000 for the H7 name, so a reader has to choose among them before it can read an ID.
     */
    public final static int REG_DBGMCU_IDCODE_M0 = 0x40015800;
    public final static int REG_M0P_NVIC_ISER = 0xE000E100;
    public final static int REG_M0P_NVIC_ICER = 0XE000E180;
    public final static int REG_M0P_NVIC_ISPR = 0XE000E200;
    public final static int REG_M0P_NVIC_ICPR = 0XE000E280;
    public final static int REG_SCB_SHCSR = 0xE000ED24;
    public final static int REG_RCC_CSR = 0x40021024;
    public final static int REG_RCC_APB2ENR_L0 = 0x40021034;
    public final static int REG_RCC_APBENR1_G0 = 0x4002103C;
    public final static int REG_STK_CSR = 0xE000E010;
    public final static int REG_DBG_APB1_FZ = 0x40015808;
    /**
     * The two H7 watchdog key registers are 0x400 apart.
     */
    public final static int REG_IWDG1_H7_KR = 0x58004800;
    public final static int REG_IWDG2_H7_KR = 0x58004C00;
    public final static int REG_SCB_ICSR = 0xE000ED04;
    public final static int REG_DBGMCU_IDCODE_H7 = 0x5C001000;
    public final static int REG_DBGMCU_APB1_FZ = 0xE0042008;

    /**
     * These two are register indices, not addresses.
     */
    public final static int  CPU_REG_PC = 15;
    public final static int  CPU_REG_PSR = 16;
    /**
     * 0x1000000 is bit 24, so (psr & CPU_REG_MASK_PSR_TBIT) != 0 when that bit is set.
     */
    public final static int CPU_REG_MASK_PSR_TBIT = 0x1000000;            // TBIT value



}
