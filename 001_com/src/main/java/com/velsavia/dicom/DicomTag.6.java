package com.velsavia.dicom;

/**
 * Each constant pairs a DICOM group number with an element number, both passed as decimal shorts.
 * Comparable is used raw, so the compareTo this class provides takes an Object parameter rather
 * than a DicomTag.
 */
public class DicomTag implements Comparable
{
	/**
	 * Each constant is named Tag<group>_<element>, with both numbers in the same decimal form as
	 * the constructor arguments. Nothing checks that name and arguments agree, so when adding or
	 * editing an entry, change both together. DICOM tags are usually written in hexadecimal, so
	 * convert before searching: 5392 here is 0x1510, and group 4 is 0x0004.
	 */
	public static final DicomTag Tag4_5392 = new DicomTag((short) 4, (short) 5392);
	/**
	 * Group 112 is 0x0070; element 798 is 0x031E.
	 */
	public static final DicomTag Tag112_798 = new DicomTag((short) 112, (short) 798);
	public static final DicomTag Tag112_1025 = new DicomTag((short) 112, (short) 1025);
	public static final DicomTag Tag112_1026 = new DicomTag((short) 112, (short) 1026);
	public static final DicomTag Tag112_1027 = new DicomTag((short) 112, (short) 1027);
	public static final DicomTag Tag112_1028 = new DicomTag((short) 112, (short) 1028);
	public static final DicomTag Tag112_1029 = new DicomTag((short) 112, (short) 1029);
	/**
	 * Group 114 is 0x0072. Its elements climb in steps of 2 within runs that start at multiples of
	 * 16, for example 32 (0x20), 48 (0x30) and 256 (0x100).
	 */
	public static final DicomTag Tag114_2 = new DicomTag((short) 114, (short) 2);
	public static final DicomTag Tag114_4 = new DicomTag((short) 114, (short) 4);
	public static final DicomTag Tag114_6 = new DicomTag((short) 114, (short) 6);
	public static final DicomTag Tag114_8 = new DicomTag((short) 114, (short) 8);
	public static final DicomTag Tag114_10 = new DicomTag((short) 114, (short) 10);
	public static final DicomTag Tag114_12 = new DicomTag((short) 114, (short) 12);
	public static final DicomTag Tag114_14 = new DicomTag((short) 114, (short) 14);
	public static final DicomTag Tag114_16 = new DicomTag((short) 114, (short) 16);
	public static final DicomTag Tag114_18 = new DicomTag((short) 114, (short) 18);
	public static final DicomTag Tag114_20 = new DicomTag((short) 114, (short) 20);
	public static final DicomTag Tag114_32 = new DicomTag((short) 114, (short) 32);
	public static final DicomTag Tag114_34 = new DicomTag((short) 114, (short) 34);
	public static final DicomTag Tag114_36 = new DicomTag((short) 114, (short) 36);
	public static final DicomTag Tag114_38 = new DicomTag((short) 114, (short) 38);
	public static final DicomTag Tag114_40 = new DicomTag((short) 114, (short) 40);
	public static final DicomTag Tag114_48 = new DicomTag((short) 114, (short) 48);
	public static final DicomTag Tag114_50 = new DicomTag((short) 114, (short) 50);
	public static final DicomTag Tag114_52 = new DicomTag((short) 114, (short) 52);
	public static final DicomTag Tag114_56 = new DicomTag((short) 114, (short) 56);
	public static final DicomTag Tag114_58 = new DicomTag((short) 114, (short) 58);
	public static final DicomTag Tag114_60 = new DicomTag((short) 114, (short) 60);
	public static final DicomTag Tag114_62 = new DicomTag((short) 114, (short) 62);
	public static final DicomTag Tag114_64 = new DicomTag((short) 114, (short) 64);
	public static final DicomTag Tag114_80 = new DicomTag((short) 114, (short) 80);
	public static final DicomTag Tag114_82 = new DicomTag((short) 114, (short) 82);
	public static final DicomTag Tag114_84 = new DicomTag((short) 114, (short) 84);
	public static final DicomTag Tag114_86 = new DicomTag((short) 114, (short) 86);
	public static final DicomTag Tag114_96 = new DicomTag((short) 114, (short) 96);
	public static final DicomTag Tag114_98 = new DicomTag((short) 114, (short) 98);
	public static final DicomTag Tag114_100 = new DicomTag((short) 114, (short) 100);
	public static final DicomTag Tag114_102 = new DicomTag((short) 114, (short) 102);
	public static final DicomTag Tag114_104 = new DicomTag((short) 114, (short) 104);
	public static final DicomTag Tag114_106 = new DicomTag((short) 114, (short) 106);
	public static final DicomTag Tag114_108 = new DicomTag((short) 114, (short) 108);
	public static final DicomTag Tag114_110 = new DicomTag((short) 114, (short) 110);
	public static final DicomTag Tag114_112 = new DicomTag((short) 114, (short) 112);
	public static final DicomTag Tag114_114 = new DicomTag((short) 114, (short) 114);
	public static final DicomTag Tag114_116 = new DicomTag((short) 114, (short) 116);
	public static final DicomTag Tag114_118 = new DicomTag((short) 114, (short) 118);
	public static final DicomTag Tag114_120 = new DicomTag((short) 114, (short) 120);
	public static final DicomTag Tag114_122 = new DicomTag((short) 114, (short) 122);
	public static final DicomTag Tag114_124 = new DicomTag((short) 114, (short) 124);
	public static final DicomTag Tag114_126 = new DicomTag((short) 114, (short) 126);
	public static final DicomTag Tag114_128 = new DicomTag((short) 114, (short) 128);
	public static final DicomTag Tag114_256 = new DicomTag((short) 114, (short) 256);
	public static final DicomTag Tag114_258 = new DicomTag((short) 114, (short) 258);
	public static final DicomTag Tag114_260 = new DicomTag((short) 114, (short) 260);
	public static final DicomTag Tag114_262 = new DicomTag((short) 114, (short) 262);
	public static final DicomTag Tag114_264 = new DicomTag((short) 114, (short) 264);
	public static final DicomTag Tag114_266 = new DicomTag((short) 114, (short) 266);
	public static final DicomTag Tag114_268 = new DicomTag((short) 114, (short) 268);
	public static final DicomTag Tag114_270 = new DicomTag((short) 114, (short) 270);
	public static final DicomTag Tag114_512 = new DicomTag((short) 114, (short) 512);
	public static final DicomTag Tag114_514 = new DicomTag((short) 114, (short) 514);
	public static final DicomTag Tag114_516 = new DicomTag((short) 114, (short) 516);
	public static final DicomTag Tag114_518 = new DicomTag((short) 114, (short) 518);
	public static final DicomTag Tag114_520 = new DicomTag((short) 114, (short) 520);
	public static final DicomTag Tag114_528 = new DicomTag((short) 114, (short) 528);
	public static final DicomTag Tag114_530 = new DicomTag((short) 114, (short) 530);
	public static final DicomTag Tag114_532 = new DicomTag((short) 114, (short) 532);
	public static final DicomTag Tag114_534 = new DicomTag((short) 114, (short) 534);
	public static final DicomTag Tag114_536 = new DicomTag((short) 114, (short) 536);
	public static final DicomTag Tag114_768 = new DicomTag((short) 114, (short) 768);
	public static final DicomTag Tag114_770 = new DicomTag((short) 114, (short) 770);
	public static final DicomTag Tag114_772 = new DicomTag((short) 114, (short) 772);
	public static final DicomTag Tag114_774 = new DicomTag((short) 114, (short) 774);
	public static final DicomTag Tag114_776 = new DicomTag((short) 114, (short) 776);
	public static final DicomTag Tag114_784 = new DicomTag((short) 114, (short) 784);
	public static final DicomTag Tag114_786 = new DicomTag((short) 114, (short) 786);
	public static final DicomTag Tag114_788 = new DicomTag((short) 114, (short) 788);
	public static final DicomTag Tag114_790 = new DicomTag((short) 114, (short) 790);
	public static final DicomTag Tag114_792 = new DicomTag((short) 114, (short) 792);
	public static final DicomTag Tag114_800 = new DicomTag((short) 114, (short) 800);
	public static final DicomTag Tag114_816 = new DicomTag((short) 114, (short) 816);
	public static final DicomTag Tag114_1024 = new DicomTag((short) 114, (short) 1024);
	public static final DicomTag Tag114_1026 = new DicomTag((short) 114, (short) 1026);
	public static final DicomTag Tag114_1028 = new DicomTag((short) 114, (short) 1028);
	public static final DicomTag Tag114_1030 = new DicomTag((short) 114, (short) 1030);
	public static final DicomTag Tag114_1280 = new DicomTag((short) 114, (short) 1280);
	public static final DicomTag Tag114_1296 = new DicomTag((short) 114, (short) 1296);
	public static final DicomTag Tag114_1298 = new DicomTag((short) 114, (short) 1298);
	public static final DicomTag Tag114_1300 = new DicomTag((short) 114, (short) 1300);
	public static final DicomTag Tag114_1302 = new DicomTag((short) 114, (short) 1302);
	public static final DicomTag Tag114_1312 = new DicomTag((short) 114, (short) 1312);
	public static final DicomTag Tag114_1536 = new DicomTag((short) 114, (short) 1536);
	public static final DicomTag Tag114_1538 = new DicomTag((short) 114, (short) 1538);
	public static final DicomTag Tag114_1540 = new DicomTag((short) 114, (short) 1540);
	public static final DicomTag Tag114_1792 = new DicomTag((short) 114, (short) 1792);
	public static final DicomTag Tag114_1794 = new DicomTag((short) 114, (short) 1794);
	public static final DicomTag Tag114_1796 = new DicomTag((short) 114, (short) 1796);
	public static final DicomTag Tag114_1798 = new DicomTag((short) 114, (short) 1798);
	public static final DicomTag Tag114_1808 = new DicomTag((short) 114, (short) 1808);
	public static final DicomTag Tag114_1810 = new DicomTag((short) 114, (short) 1810);
	public static final DicomTag Tag114_1812 = new DicomTag((short) 114, (short) 1812);
	public static final DicomTag Tag114_1814 = new DicomTag((short) 114, (short) 1814);
	/**
	 * Element 1815 (0x0717) sits between 1814 and 1816 because of the ascending order.
	 */
	public static final DicomTag Tag114_1815 = new DicomTag((short) 114, (short) 1815);
	public static final DicomTag Tag114_1816 = new DicomTag((short) 114, (short) 1816);
	/**
	 * Group 136 is 0x0088; element 2308 is 0x0904.
	 */
	public static final DicomTag Tag136_304 = new DicomTag((short) 136, (short) 304);
	public static final DicomTag Tag136_320 = new DicomTag((short) 136, (short) 320);
	public static final DicomTag Tag136_512 = new DicomTag((short) 136, (short) 512);
	public static final DicomTag Tag136_2308 = new DicomTag((short) 136, (short) 2308);
	public static final DicomTag Tag136_2310 = new DicomTag((short) 136, (short) 2310);
	public static final DicomTag Tag136_2320 = new DicomTag((short) 136, (short) 2320);
	public static final DicomTag Tag136_2322 = new DicomTag((short) 136, (short) 2322);
	/**
	 * Group 256 is 0x0100.
	 */
	public static final DicomTag Tag256_1040 = new DicomTag((short) 256, (short) 1040);
	public static final DicomTag Tag256_1056 = new DicomTag((short) 256, (short) 1056);
	public static final DicomTag Tag256_1060 = new DicomTag((short) 256, (short) 1060);
	public static final DicomTag Tag256_1062 = new DicomTag((short) 256, (short) 1062);
	/**
	 * Group 1024 is 0x0400; element 1377 is 0x0561.
	 */
	public static final DicomTag Tag1024_5 = new DicomTag((short) 1024, (short) 5);
	public static final DicomTag Tag1024_16 = new DicomTag((short) 1024, (short) 16);
	public static final DicomTag Tag1024_21 = new DicomTag((short) 1024, (short) 21);
	public static final DicomTag Tag1024_32 = new DicomTag((short) 1024, (short) 32);
	public static final DicomTag Tag1024_256 = new DicomTag((short) 1024, (short) 256);
	public static final DicomTag Tag1024_261 = new DicomTag((short) 1024, (short) 261);
	public static final DicomTag Tag1024_272 = new DicomTag((short) 1024, (short) 272);
	public static final DicomTag Tag1024_277 = new DicomTag((short) 1024, (short) 277);
	public static final DicomTag Tag1024_288 = new DicomTag((short) 1024, (short) 288);
	public static final DicomTag Tag1024_773 = new DicomTag((short) 1024, (short) 773);
	public static final DicomTag Tag1024_784 = new DicomTag((short) 1024, (short) 784);
	public static final DicomTag Tag1024_1025 = new DicomTag((short) 1024, (short) 1025);
	public static final DicomTag Tag1024_1026 = new DicomTag((short) 1024, (short) 1026);
	public static final DicomTag Tag1024_1027 = new DicomTag((short) 1024, (short) 1027);
	public static final DicomTag Tag1024_1028 = new DicomTag((short) 1024, (short) 1028);
	public static final DicomTag Tag1024_1280 = new DicomTag((short) 1024, (short) 1280);
	public static final DicomTag Tag1024_1296 = new DicomTag((short) 1024, (short) 1296);
	public static final DicomTag Tag1024_1312 = new DicomTag((short) 1024, (short) 1312);
	public static final DicomTag Tag1024_1360 = new DicomTag((short) 1024, (short) 1360);
	public static final DicomTag Tag1024_1377 = new DicomTag((short) 1024, (short) 1377);
	public static final DicomTag Tag1024_1378 = new DicomTag((short) 1024, (short) 1378);
	public static final DicomTag Tag1024_1379 = new DicomTag((short) 1024, (short) 1379);
	public static final DicomTag Tag1024_1380 = new DicomTag((short) 1024, (short) 1380);
	public static final DicomTag Tag1024_1381 = new DicomTag((short) 1024, (short) 1381);
	/**
	 * Group 8192 is 0x2000, and element 0 here is the literal zero element of that group. The
	 * groups from here to 8704 (0x2200) step through 0x2010, 0x2020, 0x2030, 0x2040, 0x2050,
	 * 0x2100, 0x2110, 0x2120 and 0x2130. Multiply the hex group by 1 to compare, for example
	 * 0x2010 is 8208 decimal.
	 */
	public static final DicomTag Tag8192_0 = new DicomTag((short) 8192, (short) 0);
	public static final DicomTag Tag8192_16 = new DicomTag((short) 8192, (short) 16);
	public static final DicomTag Tag8192_30 = new DicomTag((short) 8192, (short) 30);
	public static final DicomTag Tag8192_32 = new DicomTag((short) 8192, (short) 32);
	public static final DicomTag Tag8192_48 = new DicomTag((short) 8192, (short) 48);
	public static final DicomTag Tag8192_64 = new DicomTag((short) 8192, (short) 64);
	public static final DicomTag Tag8192_80 = new DicomTag((short) 8192, (short) 80);
	public static final DicomTag Tag8192_96 = new DicomTag((short) 8192, (short) 96);
	public static final DicomTag Tag8192_97 = new DicomTag((short) 8192, (short) 97);
	public static final DicomTag Tag8192_98 = new DicomTag((short) 8192, (short) 98);
	public static final DicomTag Tag8192_99 = new DicomTag((short) 8192, (short) 99);
	public static final DicomTag Tag8192_101 = new DicomTag((short) 8192, (short) 101);
	public static final DicomTag Tag8192_103 = new DicomTag((short) 8192, (short) 103);
	public static final DicomTag Tag8192_105 = new DicomTag((short) 8192, (short) 105);
	public static final DicomTag Tag8192_106 = new DicomTag((short) 8192, (short) 106);
	public static final DicomTag Tag8192_160 = new DicomTag((short) 8192, (short) 160);
	public static final DicomTag Tag8192_161 = new DicomTag((short) 8192, (short) 161);
	public static final DicomTag Tag8192_162 = new DicomTag((short) 8192, (short) 162);
	public static final DicomTag Tag8192_164 = new DicomTag((short) 8192, (short) 164);
	public static final DicomTag Tag8192_168 = new DicomTag((short) 8192, (short) 168);
	public static final DicomTag Tag8192_1280 = new DicomTag((short) 8192, (short) 1280);
	public static final DicomTag Tag8192_1296 = new DicomTag((short) 8192, (short) 1296);
	public static final DicomTag Tag8208_16 = new DicomTag((short) 8208, (short) 16);
	public static final DicomTag Tag8208_48 = new DicomTag((short) 8208, (short) 48);
	public static final DicomTag Tag8208_64 = new DicomTag((short) 8208, (short) 64);
	public static final DicomTag Tag8208_80 = new DicomTag((short) 8208, (short) 80);
	public static final DicomTag Tag8208_82 = new DicomTag((short) 8208, (short) 82);
	public static final DicomTag Tag8208_84 = new DicomTag((short) 8208, (short) 84);
	public static final DicomTag Tag8208_96 = new DicomTag((short) 8208, (short) 96);
	public static final DicomTag Tag8208_128 = new DicomTag((short) 8208, (short) 128);
	public static final DicomTag Tag8208_166 = new DicomTag((short) 8208, (short) 166);
	public static final DicomTag Tag8208_167 = new DicomTag((short) 8208, (short) 167);
	public static final DicomTag Tag8208_168 = new DicomTag((short) 8208, (short) 168);
	public static final DicomTag Tag8208_169 = new DicomTag((short) 8208, (short) 169);
	public static final DicomTag Tag8208_256 = new DicomTag((short) 8208, (short) 256);
	public static final DicomTag Tag8208_272 = new DicomTag((short) 8208, (short) 272);
	public static final DicomTag Tag8208_288 = new DicomTag((short) 8208, (short) 288);
	public static final DicomTag Tag8208_304 = new DicomTag((short) 8208, (short) 304);
	public static final DicomTag Tag8208_320 = new DicomTag((short) 8208, (short) 320);
	public static final DicomTag Tag8208_336 = new DicomTag((short) 8208, (short) 336);
	public static final DicomTag Tag8208_338 = new DicomTag((short) 8208, (short) 338);
	public static final DicomTag Tag8208_340 = new DicomTag((short) 8208, (short) 340);
	public static final DicomTag Tag8208_350 = new DicomTag((short) 8208, (short) 350);
	public static final DicomTag Tag8208_352 = new DicomTag((short) 8208, (short) 352);
	public static final DicomTag Tag8208_886 = new DicomTag((short) 8208, (short) 886);
	public static final DicomTag Tag8208_1280 = new DicomTag((short) 8208, (short) 1280);
	public static final DicomTag Tag8208_1296 = new DicomTag((short) 8208, (short) 1296);
	public static final DicomTag Tag8208_1312 = new DicomTag((short) 8208, (short) 1312);
	public static final DicomTag Tag8224_16 = new DicomTag((short) 8224, (short) 16);
	public static final DicomTag Tag8224_32 = new DicomTag((short) 8224, (short) 32);
	public static final DicomTag Tag8224_48 = new DicomTag((short) 8224, (short) 48);
	public static final DicomTag Tag8224_64 = new DicomTag((short) 8224, (short) 64);
	public static final DicomTag Tag8224_80 = new DicomTag((short) 8224, (short) 80);
	public static final DicomTag Tag8224_160 = new DicomTag((short) 8224, (short) 160);
	public static final DicomTag Tag8224_162 = new DicomTag((short) 8224, (short) 162);
	public static final DicomTag Tag8224_272 = new DicomTag((short) 8224, (short) 272);
	public static final DicomTag Tag8224_273 = new DicomTag((short) 8224, (short) 273);
	public static final DicomTag Tag8224_304 = new DicomTag((short) 8224, (short) 304);
	public static final DicomTag Tag8224_320 = new DicomTag((short) 8224, (short) 320);
	public static final DicomTag Tag8240_16 = new DicomTag((short) 8240, (short) 16);
	public static final DicomTag Tag8240_32 = new DicomTag((short) 8240, (short) 32);
	public static final DicomTag Tag8256_16 = new DicomTag((short) 8256, (short) 16);
	public static final DicomTag Tag8256_17 = new DicomTag((short) 8256, (short) 17);
	public static final DicomTag Tag8256_32 = new DicomTag((short) 8256, (short) 32);
	public static final DicomTag Tag8256_96 = new DicomTag((short) 8256, (short) 96);
	public static final DicomTag Tag8256_112 = new DicomTag((short) 8256, (short) 112);
	public static final DicomTag Tag8256_114 = new DicomTag((short) 8256, (short) 114);
	public static final DicomTag Tag8256_116 = new DicomTag((short) 8256, (short) 116);
	public static final DicomTag Tag8256_128 = new DicomTag((short) 8256, (short) 128);
	public static final DicomTag Tag8256_130 = new DicomTag((short) 8256, (short) 130);
	public static final DicomTag Tag8256_144 = new DicomTag((short) 8256, (short) 144);
	public static final DicomTag Tag8256_256 = new DicomTag((short) 8256, (short) 256);
	public static final DicomTag Tag8256_1280 = new DicomTag((short) 8256, (short) 1280);
	public static final DicomTag Tag8272_16 = new DicomTag((short) 8272, (short) 16);
	public static final DicomTag Tag8272_32 = new DicomTag((short) 8272, (short) 32);
	public static final DicomTag Tag8272_1280 = new DicomTag((short) 8272, (short) 1280);
	public static final DicomTag Tag8448_16 = new DicomTag((short) 8448, (short) 16);
	public static final DicomTag Tag8448_32 = new DicomTag((short) 8448, (short) 32);
	public static final DicomTag Tag8448_48 = new DicomTag((short) 8448, (short) 48);
	public static final DicomTag Tag8448_64 = new DicomTag((short) 8448, (short) 64);
	public static final DicomTag Tag8448_80 = new DicomTag((short) 8448, (short) 80);
	public static final DicomTag Tag8448_112 = new DicomTag((short) 8448, (short) 112);
	public static final DicomTag Tag8448_320 = new DicomTag((short) 8448, (short) 320);
	public static final DicomTag Tag8448_352 = new DicomTag((short) 8448, (short) 352);
	public static final DicomTag Tag8448_368 = new DicomTag((short) 8448, (short) 368);
	public static final DicomTag Tag8448_1280 = new DicomTag((short) 8448, (short) 1280);
	public static final DicomTag Tag8464_16 = new DicomTag((short) 8464, (short) 16);
	public static final DicomTag Tag8464_32 = new DicomTag((short) 8464, (short) 32);
	public static final DicomTag Tag8464_48 = new DicomTag((short) 8464, (short) 48);
	public static final DicomTag Tag8464_153 = new DicomTag((short) 8464, (short) 153);
	public static final DicomTag Tag8480_16 = new DicomTag((short) 8480, (short) 16);
	public static final DicomTag Tag8480_80 = new DicomTag((short) 8480, (short) 80);
	public static final DicomTag Tag8480_112 = new DicomTag((short) 8480, (short) 112);
	public static final DicomTag Tag8496_16 = new DicomTag((short) 8496, (short) 16);
	public static final DicomTag Tag8496_21 = new DicomTag((short) 8496, (short) 21);
	public static final DicomTag Tag8496_48 = new DicomTag((short) 8496, (short) 48);
	public static final DicomTag Tag8496_64 = new DicomTag((short) 8496, (short) 64);
	public static final DicomTag Tag8496_80 = new DicomTag((short) 8496, (short) 80);
	public static final DicomTag Tag8496_96 = new DicomTag((short) 8496, (short) 96);
	public static final DicomTag Tag8496_128 = new DicomTag((short) 8496, (short) 128);
	public static final DicomTag Tag8496_160 = new DicomTag((short) 8496, (short) 160);
	public static final DicomTag Tag8496_192 = new DicomTag((short) 8496, (short) 192);
	/**
	 * Group 8704 is 0x2200. Elements 1 to 15 run consecutively, then jump to 32 (0x20).
	 */
	public static final DicomTag Tag8704_1 = new DicomTag((short) 8704, (short) 1);
	public static final DicomTag Tag8704_2 = new DicomTag((short) 8704, (short) 2);
	public static final DicomTag Tag8704_3 = new DicomTag((short) 8704, (short) 3);
	public static final DicomTag Tag8704_4 = new DicomTag((short) 8704, (short) 4);
	public static final DicomTag Tag8704_5 = new DicomTag((short) 8704, (short) 5);
	public static final DicomTag Tag8704_6 = new DicomTag((short) 8704, (short) 6);
	public static final DicomTag Tag8704_7 = new DicomTag((short) 8704, (short) 7);
	public static final DicomTag Tag8704_8 = new DicomTag((short) 8704, (short) 8);
	public static final DicomTag Tag8704_9 = new DicomTag((short) 8704, (short) 9);
	public static final DicomTag Tag8704_10 = new DicomTag((short) 8704, (short) 10);
	public static final DicomTag Tag8704_11 = new DicomTag((short) 8704, (short) 11);
	public static final DicomTag Tag8704_12 = new DicomTag((short) 8704, (short) 12);
	public static final DicomTag Tag8704_13 = new DicomTag((short) 8704, (short) 13);
	public static final DicomTag Tag8704_14 = new DicomTag((short) 8704, (short) 14);
	public static final DicomTag Tag8704_15 = new DicomTag((short) 8704, (short) 15);
	public static final DicomTag Tag8704_32 = new DicomTag((short) 8704, (short) 32);
	/**
	 * Group 12290 is 0x3002. The remaining groups are 12292 (0x3004), 12294 (0x3006) and 12296
	 * (0x3008), each 2 apart.
	 */
	public static final DicomTag Tag12290_2 = new DicomTag((short) 12290, (short) 2);
	public static final DicomTag Tag12290_3 = new DicomTag((short) 12290, (short) 3);
	public static final DicomTag Tag12290_4 = new DicomTag((short) 12290, (short) 4);
	public static final DicomTag Tag12290_10 = new DicomTag((short) 12290, (short) 10);
	public static final DicomTag Tag12290_12 = new DicomTag((short) 12290, (short) 12);
	public static final DicomTag Tag12290_13 = new DicomTag((short) 12290, (short) 13);
	public static final DicomTag Tag12290_14 = new DicomTag((short) 12290, (short) 14);
	public static final DicomTag Tag12290_16 = new DicomTag((short) 12290, (short) 16);
	public static final DicomTag Tag12290_17 = new DicomTag((short) 12290, (short) 17);
	public static final DicomTag Tag12290_18 = new DicomTag((short) 12290, (short) 18);
	public static final DicomTag Tag12290_32 = new DicomTag((short) 12290, (short) 32);
	public static final DicomTag Tag12290_34 = new DicomTag((short) 12290, (short) 34);
	public static final DicomTag Tag12290_36 = new DicomTag((short) 12290, (short) 36);
	public static final DicomTag Tag12290_38 = new DicomTag((short) 12290, (short) 38);
	public static final DicomTag Tag12290_40 = new DicomTag((short) 12290, (short) 40);
	public static final DicomTag Tag12290_41 = new DicomTag((short) 12290, (short) 41);
	public static final DicomTag Tag12290_48 = new DicomTag((short) 12290, (short) 48);
	public static final DicomTag Tag12290_50 = new DicomTag((short) 12290, (short) 50);
	public static final DicomTag Tag12290_52 = new DicomTag((short) 12290, (short) 52);
	public static final DicomTag Tag12290_64 = new DicomTag((short) 12290, (short) 64);
	public static final DicomTag Tag12290_65 = new DicomTag((short) 12290, (short) 65);
	public static final DicomTag Tag12290_66 = new DicomTag((short) 12290, (short) 66);
	/**
	 * Group 12292 is 0x3004.
	 */
	public static final DicomTag Tag12292_1 = new DicomTag((short) 12292, (short) 1);
	public static final DicomTag Tag12292_2 = new DicomTag((short) 12292, (short) 2);
	public static final DicomTag Tag12292_4 = new DicomTag((short) 12292, (short) 4);
	public static final DicomTag Tag12292_6 = new DicomTag((short) 12292, (short) 6);
	public static final DicomTag Tag12292_8 = new DicomTag((short) 12292, (short) 8);
	public static final DicomTag Tag12292_10 = new DicomTag((short) 12292, (short) 10);
	public static final DicomTag Tag12292_12 = new DicomTag((short) 12292, (short) 12);
	public static final DicomTag Tag12292_14 = new DicomTag((short) 12292, (short) 14);
	public static final DicomTag Tag12292_16 = new DicomTag((short) 12292, (short) 16);
	public static final DicomTag Tag12292_18 = new DicomTag((short) 12292, (short) 18);
	public static final DicomTag Tag12292_20 = new DicomTag((short) 12292, (short) 20);
	public static final DicomTag Tag12292_64 = new DicomTag((short) 12292, (short) 64);
	public static final DicomTag Tag12292_66 = new DicomTag((short) 12292, (short) 66);
	public static final DicomTag Tag12292_80 = new DicomTag((short) 12292, (short) 80);
	public static final DicomTag Tag12292_82 = new DicomTag((short) 12292, (short) 82);
	public static final DicomTag Tag12292_84 = new DicomTag((short) 12292, (short) 84);
	public static final DicomTag Tag12292_86 = new DicomTag((short) 12292, (short) 86);
	public static final DicomTag Tag12292_88 = new DicomTag((short) 12292, (short) 88);
	public static final DicomTag Tag12292_96 = new DicomTag((short) 12292, (short) 96);
	public static final DicomTag Tag12292_98 = new DicomTag((short) 12292, (short) 98);
	public static final DicomTag Tag12292_112 = new DicomTag((short) 12292, (short) 112);
	public static final DicomTag Tag12292_114 = new DicomTag((short) 12292, (short) 114);
	public static final DicomTag Tag12292_116 = new DicomTag((short) 12292, (short) 116);
	/**
	 * Group 12294 is 0x3006; element 200 is 0x00C8.
	 */
	public static final DicomTag Tag12294_2 = new DicomTag((short) 12294, (short) 2);
	public static final DicomTag Tag12294_4 = new DicomTag((short) 12294, (short) 4);
	public static final DicomTag Tag12294_6 = new DicomTag((short) 12294, (short) 6);
	public static final DicomTag Tag12294_8 = new DicomTag((short) 12294, (short) 8);
	public static final DicomTag Tag12294_9 = new DicomTag((short) 12294, (short) 9);
	public static final DicomTag Tag12294_16 = new DicomTag((short) 12294, (short) 16);
	public static final DicomTag Tag12294_18 = new DicomTag((short) 12294, (short) 18);
	public static final DicomTag Tag12294_20 = new DicomTag((short) 12294, (short) 20);
	public static final DicomTag Tag12294_22 = new DicomTag((short) 12294, (short) 22);
	public static final DicomTag Tag12294_32 = new DicomTag((short) 12294, (short) 32);
	public static final DicomTag Tag12294_34 = new DicomTag((short) 12294, (short) 34);
	public static final DicomTag Tag12294_36 = new DicomTag((short) 12294, (short) 36);
	public static final DicomTag Tag12294_38 = new DicomTag((short) 12294, (short) 38);
	public static final DicomTag Tag12294_40 = new DicomTag((short) 12294, (short) 40);
	public static final DicomTag Tag12294_42 = new DicomTag((short) 12294, (short) 42);
	public static final DicomTag Tag12294_44 = new DicomTag((short) 12294, (short) 44);
	public static final DicomTag Tag12294_48 = new DicomTag((short) 12294, (short) 48);
	public static final DicomTag Tag12294_51 = new DicomTag((short) 12294, (short) 51);
	public static final DicomTag Tag12294_54 = new DicomTag((short) 12294, (short) 54);
	public static final DicomTag Tag12294_56 = new DicomTag((short) 12294, (short) 56);
	public static final DicomTag Tag12294_57 = new DicomTag((short) 12294, (short) 57);
	public static final DicomTag Tag12294_64 = new DicomTag((short) 12294, (short) 64);
	public static final DicomTag Tag12294_66 = new DicomTag((short) 12294, (short) 66);
	public static final DicomTag Tag12294_68 = new DicomTag((short) 12294, (short) 68);
	public static final DicomTag Tag12294_69 = new DicomTag((short) 12294, (short) 69);
	public static final DicomTag Tag12294_70 = new DicomTag((short) 12294, (short) 70);
	public static final DicomTag Tag12294_72 = new DicomTag((short) 12294, (short) 72);
	public static final DicomTag Tag12294_73 = new DicomTag((short) 12294, (short) 73);
	public static final DicomTag Tag12294_80 = new DicomTag((short) 12294, (short) 80);
	public static final DicomTag Tag12294_128 = new DicomTag((short) 12294, (short) 128);
	public static final DicomTag Tag12294_130 = new DicomTag((short) 12294, (short) 130);
	public static final DicomTag Tag12294_132 = new DicomTag((short) 12294, (short) 132);
	public static final DicomTag Tag12294_133 = new DicomTag((short) 12294, (short) 133);
	public static final DicomTag Tag12294_134 = new DicomTag((short) 12294, (short) 134);
	public static final DicomTag Tag12294_136 = new DicomTag((short) 12294, (short) 136);
	public static final DicomTag Tag12294_160 = new DicomTag((short) 12294, (short) 160);
	public static final DicomTag Tag12294_164 = new DicomTag((short) 12294, (short) 164);
	public static final DicomTag Tag12294_166 = new DicomTag((short) 12294, (short) 166);
	public static final DicomTag Tag12294_176 = new DicomTag((short) 12294, (short) 176);
	public static final DicomTag Tag12294_178 = new DicomTag((short) 12294, (short) 178);
	public static final DicomTag Tag12294_180 = new DicomTag((short) 12294, (short) 180);
	public static final DicomTag Tag12294_192 = new DicomTag((short) 12294, (short) 192);
	public static final DicomTag Tag12294_194 = new DicomTag((short) 12294, (short) 194);
	public static final DicomTag Tag12294_196 = new DicomTag((short) 12294, (short) 196);
	public static final DicomTag Tag12294_198 = new DicomTag((short) 12294, (short) 198);
	public static final DicomTag Tag12294_200 = new DicomTag((short) 12294, (short) 200);
	/**
	 * Group 12296 is 0x3008. This is the last group, so an entry with a larger group goes after
	 * the final constant to keep the order.
	 */
	public static final DicomTag Tag12296_16 = new DicomTag((short) 12296, (short) 16);
	public static final DicomTag Tag12296_18 = new DicomTag((short) 12296, (short) 18);
	public static final DicomTag Tag12296_20 = new DicomTag((short) 12296, (short) 20);
	public static final DicomTag Tag12296_22 = new DicomTag((short) 12296, (short) 22);
	public static final DicomTag Tag12296_32 = new DicomTag((short) 12296, (short) 32);
	public static final DicomTag Tag12296_33 = new DicomTag((short) 12296, (short) 33);
	public static final DicomTag Tag12296_34 = new DicomTag((short) 12296, (short) 34);
	public static final DicomTag Tag12296_36 = new DicomTag((short) 12296, (short) 36);
	public static final DicomTag Tag12296_37 = new DicomTag((short) 12296, (short) 37);
	public static final DicomTag Tag12296_42 = new DicomTag((short) 12296, (short) 42);
	public static final DicomTag Tag12296_43 = new DicomTag((short) 12296, (short) 43);
	public static final DicomTag Tag12296_44 = new DicomTag((short) 12296, (short) 44);
	public static final DicomTag Tag12296_48 = new DicomTag((short) 12296, (short) 48);
	public static final DicomTag Tag12296_50 = new DicomTag((short) 12296, (short) 50);
	public static final DicomTag Tag12296_51 = new DicomTag((short) 12296, (short) 51);
	public static final DicomTag Tag12296_54 = new DicomTag((short) 12296, (short) 54);
	public static final DicomTag Tag12296_55 = new DicomTag((short) 12296, (short) 55);
	public static final DicomTag Tag12296_58 = new DicomTag((short) 12296, (short) 58);
	public static final DicomTag Tag12296_59 = new DicomTag((short) 12296, (short) 59);
	public static final DicomTag Tag12296_64 = new DicomTag((short) 12296, (short) 64);
	public static final DicomTag Tag12296_65 = new DicomTag((short) 12296, (short) 65);
	public static final DicomTag Tag12296_66 = new DicomTag((short) 12296, (short) 66);
	public static final DicomTag Tag12296_68 = new DicomTag((short) 12296, (short) 68);
	public static final DicomTag Tag12296_69 = new DicomTag((short) 12296, (short) 69);
	public static final DicomTag Tag12296_70 = new DicomTag((short) 12296, (short) 70);
}
