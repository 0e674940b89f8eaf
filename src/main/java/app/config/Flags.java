/*
 * Input bit values, one power of two from BIT_0 (1) to BIT_19 (524288), plus aliases that share
 * those values; ALL_BITS is -1, with every bit set.
 */
package app.config;

public interface Flags {
	int ALL_BITS = -1;

	int BIT_0 = 1;
	int BIT_1 = 2;
	int BIT_2 = 4;
	int BIT_3 = 8;
	int BIT_4 = 16;
	int BIT_5 = 32;
	int BIT_6 = 64;
	int BIT_7 = 128;
	int BIT_8 = 256;
	int BIT_9 = 512;

	int BIT_10 = 1024;
	int ALIAS_BIT_10 = BIT_10;
	int BIT_11 = 2048;
	int BIT_12 = 4096;
	int BIT_13 = 8192;
	int BIT_14 = 16384;
	int BIT_15 = 32768;
	int BIT_16 = 65536;
	int BIT_17 = 131072;
	int BIT_18 = 262144;
	int BIT_19 = 524288;

	int ALIAS_BIT_16 = BIT_16;
	int ALIAS_BIT_17 = BIT_17;

	/**
	 * Equals BIT_16, and FlagState returns it for codes -21, -6 and 21.
	 */
	int ALIAS_BIT_16_B = BIT_16;
	int ALIAS_BIT_17_B = BIT_17;

	/**
	 * A direction or fire: its arrow (or game action) bit and its number key's bit.
	 */
	int MASK_LEFT = BIT_14 | BIT_4;
	int MASK_RIGHT = BIT_15 | BIT_6;
	int MASK_UP = BIT_12 | BIT_2;
	int MASK_DOWN = BIT_13 | BIT_8;
	int MASK_FIRE = BIT_18 | BIT_5;
}
