/**
 * Declares only compile-time int and boolean constants, grouped by name prefix. Most groups are
 * runs of codes counting up from zero, the FLAG group holds single-bit masks, and the rest are
 * tuning numbers written in hex, some of them in 16.16 fixed point. Each field's initializer is a
 * constant expression, so javac copies the value into every class that uses it. Changing a value
 * therefore means recompiling those classes as well.
 */
public interface ConstantsBlock {
	/**
	 * TYPE codes run from 0 to 5 with no gaps, so each one can index a six-slot array directly.
	 */
	public static final int TYPE_0 = 0x00;
	public static final int TYPE_1 = 0x01;
	public static final int TYPE_2 = 0x02;
	public static final int TYPE_3 = 0x03;
	public static final int TYPE_4 = 0x04;
	public static final int TYPE_5 = 0x05;
	/**
	 * INDEX_0 through INDEX_15 cover 0x00 to 0x0F, exactly the range of one hex digit or a
	 * four-bit field.
	 */
	public static final int INDEX_0 = 0x00;
	public static final int INDEX_1 = 0x01;
	public static final int INDEX_2 = 0x02;
	public static final int INDEX_3 = 0x03;
	public static final int INDEX_4 = 0x04;
	public static final int INDEX_5 = 0x05;
	public static final int INDEX_6 = 0x06;
	public static final int INDEX_7 = 0x07;
	public static final int INDEX_8 = 0x08;
	public static final int INDEX_9 = 0x09;
	public static final int INDEX_10 = 0x0A;
	public static final int INDEX_11 = 0x0B;
	public static final int INDEX_12 = 0x0C;
	public static final int INDEX_13 = 0x0D;
	public static final int INDEX_14 = 0x0E;
	public static final int INDEX_15 = 0x0F;
	/**
	 * SIDE has three codes and STEP has seven, each counting up by one from zero.
	 */
	public static final int SIDE_0 = 0x00;
	public static final int SIDE_1 = 0x01;
	public static final int SIDE_2 = 0x02;
	public static final int STEP_0 = 0x00;
	public static final int STEP_1 = 0x01;
	public static final int STEP_2 = 0x02;
	public static final int STEP_3 = 0x03;
	public static final int STEP_4 = 0x04;
	public static final int STEP_5 = 0x05;
	public static final int STEP_6 = 0x06;
	/**
	 * CITY carries the value 2 inside the PLACE run, between PLACE_1 and PLACE_3, so renumbering
	 * that run has to include it.
	 */
	public static final int PLACE_0 = 0x00;
	public static final int PLACE_1 = 0x01;
	public static final int CITY = 0x02;
	public static final int PLACE_3 = 0x03;
	public static final int PLACE_4 = 0x04;
	/**
	 * RANK_0 to RANK_4 go up by one, so comparing two ranks with < or > orders them by their
	 * number.
	 */
	public static final int RANK_0 = 0x00;
	public static final int RANK_1 = 0x01;
	public static final int RANK_2 = 0x02;
	public static final int RANK_3 = 0x03;
	public static final int RANK_4 = 0x04;
	/**
	 * In decimal, SETTING_2, SETTING_4 and SETTING_7 are all 100, SETTING_3 is 1000, SETTING_5 is
	 * 900 and SETTING_8 is 500. Equal values are still separate fields, so changing one leaves the
	 * others unchanged.
	 */
	public static final int SETTING_1 = 0x02;
	public static final int SETTING_2 = 0x64;
	public static final int SETTING_3 = 0x03E8;
	public static final int SETTING_4 = 0x64;
	public static final int SETTING_5 = 0x0384;
	public static final int SETTING_6 = 0x07;
	public static final int SETTING_7 = 0x64;
	public static final int SETTING_8 = 0x01F4;
	/**
	 * SETTING_9 is a boolean compile-time constant, so an if on it is a constant condition that
	 * javac can settle at build time.
	 */
	public static final boolean SETTING_9 = true;
	public static final int SETTING_10 = 0x03;
	public static final int SETTING_11 = 0x05;
	// 16.16 fixed-point values
	public static final int FIXED_SCALE_1 = 0x000C0000;
	/**
	 * With 16 fraction bits, 0x000C0000 is 12 << 16, so FIXED_SCALE_1 and FIXED_SCALE_3 read as
	 * 12.0, while FIXED_SCALE_2 and FIXED_SCALE_4 at 0x00080000 read as 8.0.
	 */
	public static final int FIXED_SCALE_2 = 0x00080000;
	public static final int FIXED_SCALE_3 = 0x000C0000;
	public static final int FIXED_SCALE_4 = 0x00080000;
	/**
	 * In decimal, 0x1C is 28, 0x6C is 108 and 0x78 is 120. SIZE_6 is zero.
	 */
	public static final int SIZE_1 = 0x1C;
	public static final int SIZE_2 = 0x6C;
	public static final int SIZE_3 = 0x19;
	public static final int SIZE_4 = 0x23;
	public static final int SIZE_5 = 0x28;
	public static final int SIZE_6 = 0x00;
	public static final int SIZE_7 = 0x14;
	public static final int SIZE_8 = 0x50;
	public static final int SIZE_9 = 0x78;
	public static final int SIZE_10 = 0x23;
	public static final int SIZE_11 = 0x18;
	public static final int SIZE_12 = 0x28;
	public static final int SIZE_13 = 0x32;
	/**
	 * PARAM_1 has the same bit pattern as LIMIT_21, and read as 16.16 it is 24.0. Other PARAM
	 * values are small hex integers, such as 0xA8, which is 168.
	 */
	public static final int PARAM_1 = 0x00180000;
	public static final int PARAM_2 = 0x30;
	public static final int PARAM_3 = 0xA8;
	public static final int PARAM_4 = 0x28;
	public static final int PARAM_5 = 0x78;
	public static final int PARAM_6 = 0x19;
	public static final int PARAM_7 = 0x96;
	public static final int PARAM_8 = 0x78;
	public static final int PARAM_9 = 0x05;
	public static final int PARAM_10 = 0x4B;
	public static final int PARAM_11 = 0x1C;
	public static final int PARAM_12 = 0x46;
	public static final int PARAM_13 = 0x07;
	public static final int PARAM_14 = 0x012C;
	public static final int PARAM_15 = 0x4B;
	public static final int PARAM_16 = 0x78;
	public static final int PARAM_17 = 0x05;
	public static final int PARAM_18 = 0x01;
	public static final int PARAM_19 = 0x32;
	public static final int PARAM_20 = 0x28;
	public static final int PARAM_21 = 0x1E;
	public static final int PARAM_22 = 0x0190;
	public static final int PARAM_23 = 0x32;
	public static final int PARAM_24 = 0x4B;
	public static final int PARAM_25 = 0x41;
	public static final int PARAM_26 = 0x32;
	public static final int PARAM_27 = 0x3C;
	public static final int PARAM_28 = 0x32;
	public static final int PARAM_29 = 0x28;
	/**
	 * PARAM_30, PARAM_31 and PARAM_32 are 3000, 2000 and 1600 in decimal.
	 */
	public static final int PARAM_30 = 0x0BB8;
	public static final int PARAM_31 = 0x07D0;
	public static final int PARAM_32 = 0x0640;
	public static final int PARAM_33 = 0x00;
	public static final int PARAM_34 = 0x07;
	public static final int PARAM_35 = 0x06;
	public static final int PARAM_36 = 0x08;
	public static final int PARAM_37 = 0x50;
	public static final int PARAM_38 = 0x14;
	public static final int PARAM_39 = 0x14;
	public static final int PARAM_40 = 0x0F;
	public static final int PARAM_41 = 0x0D;
	public static final int PARAM_42 = 0x0D;
	public static final int PARAM_43 = 0x0C;
	public static final int PARAM_44 = 0x0C;
	public static final int PARAM_45 = 0x0B;
	/**
	 * PARAM_46 to PARAM_51 all hold 0x28, which is 40. They are distinct fields, so each can be
	 * changed alone.
	 */
	public static final int PARAM_46 = 0x28;
	public static final int PARAM_47 = 0x28;
	public static final int PARAM_48 = 0x28;
	public static final int PARAM_49 = 0x28;
	public static final int PARAM_50 = 0x28;
	public static final int PARAM_51 = 0x28;
	// 16.16 fixed-point values
	public static final int FIXED_RATE_1 = 0x00040000;
	/**
	 * Fractions here are cut off, not rounded: 0.08 × 65536 is 5242.88, stored as 0x147A (5242),
	 * so FIXED_RATE_2 reads as about 4.0799 rather than exactly 4.08.
	 */
	public static final int FIXED_RATE_2 = 0x0004147A;
	public static final int FIXED_RATE_3 = 0x0004147A;
	/**
	 * 0xCCCC is 52428 out of 65536, just under 0.8, so FIXED_RATE_4, FIXED_RATE_13 and
	 * FIXED_RATE_14 are about 4.8. In the same way, 0x00086666 is about 8.4 and 0x00039999 is
	 * about 3.6.
	 */
	public static final int FIXED_RATE_4 = 0x0004CCCC;
	public static final int FIXED_RATE_5 = 0x00086666;
	public static final int FIXED_RATE_6 = 0x00039999;
	/**
	 * 0x851E is 34078, about 0.52 of 65536, giving about 5.52. FIXED_RATE_9's 0xB851 is 47185,
	 * about 0.72, giving about 6.72. FIXED_RATE_12 is exactly 6.0.
	 */
	public static final int FIXED_RATE_7 = 0x0005851E;
	public static final int FIXED_RATE_8 = 0x0005851E;
	public static final int FIXED_RATE_9 = 0x0006B851;
	public static final int FIXED_RATE_10 = 0x0004147A;
	public static final int FIXED_RATE_11 = 0x0004147A;
	public static final int FIXED_RATE_12 = 0x00060000;
	public static final int FIXED_RATE_13 = 0x0004CCCC;
	public static final int FIXED_RATE_14 = 0x0004CCCC;
	public static final int FIXED_RATE_15 = 0x00086666;
	/**
	 * In decimal, DIMENSION values run from 24 (0x18) to 162 (0xA2). Several repeat: 0x78, which
	 * is 120, is shared by DIMENSION_6, 9, 14 and 16.
	 */
	public static final int DIMENSION_1 = 0x18;
	public static final int DIMENSION_2 = 0x30;
	public static final int DIMENSION_3 = 0x6C;
	public static final int DIMENSION_4 = 0x60;
	public static final int DIMENSION_5 = 0x48;
	public static final int DIMENSION_6 = 0x78;
	public static final int DIMENSION_7 = 0x48;
	public static final int DIMENSION_8 = 0x3C;
	public static final int DIMENSION_9 = 0x78;
	public static final int DIMENSION_10 = 0x24;
	public static final int DIMENSION_11 = 0x48;
	public static final int DIMENSION_12 = 0xA2;
	public static final int DIMENSION_13 = 0x90;
	public static final int DIMENSION_14 = 0x78;
	public static final int DIMENSION_15 = 0x30;
	public static final int DIMENSION_16 = 0x78;
	public static final int DIMENSION_17 = 0x3C;
	public static final int DIMENSION_18 = 0x90;
	/**
	 * WEIGHT and CHANCE each have twelve entries with matching suffixes. In decimal, WEIGHT spans
	 * 5 to 50 (0x32) and CHANCE spans 5 to 70 (0x46).
	 */
	public static final int WEIGHT_1 = 0x05;
	public static final int WEIGHT_2 = 0x14;
	public static final int WEIGHT_3 = 0x28;
	public static final int WEIGHT_4 = 0x14;
	public static final int WEIGHT_5 = 0x32;
	public static final int WEIGHT_6 = 0x32;
	public static final int WEIGHT_7 = 0x14;
	public static final int WEIGHT_8 = 0x28;
	public static final int WEIGHT_9 = 0x14;
	public static final int WEIGHT_10 = 0x14;
	public static final int WEIGHT_11 = 0x28;
	public static final int WEIGHT_12 = 0x14;
	public static final int CHANCE_1 = 0x05;
	public static final int CHANCE_2 = 0x19;
	public static final int CHANCE_3 = 0x46;
	public static final int CHANCE_4 = 0x19;
	public static final int CHANCE_5 = 0x32;
	public static final int CHANCE_6 = 0x32;
	public static final int CHANCE_7 = 0x19;
	public static final int CHANCE_8 = 0x46;
	public static final int CHANCE_9 = 0x14;
	public static final int CHANCE_10 = 0x19;
	public static final int CHANCE_11 = 0x46;
	public static final int CHANCE_12 = 0x14;
	/**
	 * LIMIT_3, LIMIT_16, LIMIT_17 and LIMIT_21 have nonzero upper halves. Read as 16.16 they are
	 * about 1.92, 2.4 and 7.2, and exactly 24.0. Every other LIMIT is below 0x10000.
	 */
	public static final int LIMIT_1 = 0x0F;
	public static final int LIMIT_2 = 0x07;
	public static final int LIMIT_3 = 0x0001EB85;
	public static final int LIMIT_4 = 0x0F;
	public static final int LIMIT_5 = 0x02;
	public static final int LIMIT_6 = 0xC0;
	public static final int LIMIT_7 = 0x0C;
	public static final int LIMIT_8 = 0x18;
	public static final int LIMIT_9 = 0x78;
	public static final int LIMIT_10 = 0x02;
	public static final int LIMIT_11 = 0x18;
	public static final int LIMIT_12 = 0x1C;
	public static final int LIMIT_13 = 0x08;
	public static final int LIMIT_14 = 0x18;
	public static final int LIMIT_15 = 0x1C;
	public static final int LIMIT_16 = 0x00026666;
	public static final int LIMIT_17 = 0x00073333;
	public static final int LIMIT_18 = 0x0E;
	public static final int LIMIT_19 = 0x2A;
	public static final int LIMIT_20 = 0x54;
	public static final int LIMIT_21 = 0x00180000;
	public static final int LIMIT_22 = 0x64;
	public static final int LIMIT_23 = 0x64;
	public static final int LIMIT_24 = 0x18;
	public static final int LIMIT_25 = 0x18;
	public static final int LIMIT_26 = 0x18;
	public static final int LIMIT_27 = 0x03;
	public static final int LIMIT_28 = 0x03;
	public static final int LIMIT_29 = 0x2A;
	public static final int LIMIT_30 = 0x54;
	/**
	 * LIMIT_31 and LIMIT_32 are both zero.
	 */
	public static final int LIMIT_31 = 0x00;
	public static final int LIMIT_32 = 0x00;
	public static final int LIMIT_33 = 0x0A;
	public static final int LIMIT_34 = 0x01;
	public static final int LIMIT_35 = 0x0A;
	public static final int LIMIT_36 = 0x14;
	public static final int LIMIT_37 = 0x32;
	public static final int LIMIT_38 = 0x14;
	public static final int LIMIT_39 = 0x14;
	public static final int LIMIT_40 = 0x1E;
	public static final int LIMIT_41 = 0x3C;
	public static final int LIMIT_42 = 0x05;
	public static final int LIMIT_43 = 0x09;
	/**
	 * Each EVENT_n holds the value n, from 0 up to 43 (0x2B).
	 */
	public static final int EVENT_0 = 0x00;
	public static final int EVENT_1 = 0x01;
	public static final int EVENT_2 = 0x02;
	public static final int EVENT_3 = 0x03;
	public static final int EVENT_4 = 0x04;
	public static final int EVENT_5 = 0x05;
	public static final int EVENT_6 = 0x06;
	public static final int EVENT_7 = 0x07;
	public static final int EVENT_8 = 0x08;
	public static final int EVENT_9 = 0x09;
	public static final int EVENT_10 = 0x0A;
	public static final int EVENT_11 = 0x0B;
	public static final int EVENT_12 = 0x0C;
	public static final int EVENT_13 = 0x0D;
	public static final int EVENT_14 = 0x0E;
	public static final int EVENT_15 = 0x0F;
	public static final int EVENT_16 = 0x10;
	public static final int EVENT_17 = 0x11;
	public static final int EVENT_18 = 0x12;
	public static final int EVENT_19 = 0x13;
	public static final int EVENT_20 = 0x14;
	public static final int EVENT_21 = 0x15;
	public static final int EVENT_22 = 0x16;
	public static final int EVENT_23 = 0x17;
	public static final int EVENT_24 = 0x18;
	public static final int EVENT_25 = 0x19;
	public static final int EVENT_26 = 0x1A;
	public static final int EVENT_27 = 0x1B;
	public static final int EVENT_28 = 0x1C;
	public static final int EVENT_29 = 0x1D;
	public static final int EVENT_30 = 0x1E;
	public static final int EVENT_31 = 0x1F;
	public static final int EVENT_32 = 0x20;
	public static final int EVENT_33 = 0x21;
	public static final int EVENT_35 = 0x23;
	public static final int EVENT_36 = 0x24;
	public static final int EVENT_37 = 0x25;
	public static final int EVENT_38 = 0x26;
	public static final int EVENT_39 = 0x27;
	public static final int EVENT_40 = 0x28;
	public static final int EVENT_41 = 0x29;
	public static final int EVENT_42 = 0x2A;
	public static final int EVENT_43 = 0x2B;
	/**
	 * MESSAGE_n holds n in the same way, from 0 to 12.
	 */
	public static final int MESSAGE_0 = 0x00;
	public static final int MESSAGE_1 = 0x01;
	public static final int MESSAGE_2 = 0x02;
	public static final int MESSAGE_3 = 0x03;
	public static final int MESSAGE_4 = 0x04;
	public static final int MESSAGE_5 = 0x05;
	public static final int MESSAGE_6 = 0x06;
	public static final int MESSAGE_7 = 0x07;
	public static final int MESSAGE_8 = 0x08;
	public static final int MESSAGE_9 = 0x09;
	public static final int MESSAGE_10 = 0x0A;
	public static final int MESSAGE_11 = 0x0B;
	public static final int MESSAGE_12 = 0x0C;
	/**
	 * STATE takes 0 ahead of the FIELD run, where each FIELD_n holds n.
	 */
	public static final int STATE = 0x00;
	public static final int FIELD_1 = 0x01;
	public static final int FIELD_2 = 0x02;
	public static final int FIELD_3 = 0x03;
	public static final int FIELD_4 = 0x04;
	public static final int FIELD_5 = 0x05;
	public static final int FIELD_6 = 0x06;
	public static final int FIELD_7 = 0x07;
	public static final int FIELD_9 = 0x09;
	public static final int FIELD_10 = 0x0A;
	/**
	 * -1 has all 32 bits set, so x & FLAG_NONE is nonzero for every nonzero x. It stays distinct
	 * from the positive flags only when compared with ==.
	 */
	public static final int FLAG_NONE = -1;
	/**
	 * Each positive FLAG is a distinct power of two from 1 to 256, so any set of them can be OR-ed
	 * into one int and each tested back with &.
	 */
	public static final int FLAG_1 = 1;
	public static final int FLAG_4 = 4;
	public static final int FLAG_8 = 8;
	public static final int FLAG_16 = 16;
	public static final int FLAG_32 = 32;
	public static final int FLAG_64 = 64;
	public static final int FLAG_128 = 128;
	public static final int FLAG_256 = 256;
	/**
	 * ORDER codes equal TYPE_0 to TYPE_4 and the other zero-based runs in value, so the compiler
	 * cannot tell codes from different groups apart.
	 */
	public static final int ORDER_0 = 0;
	public static final int ORDER_1 = 1;
	public static final int ORDER_2 = 2;
	public static final int ORDER_3 = 3;
	public static final int ORDER_4 = 4;
}
