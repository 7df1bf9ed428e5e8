package com.velsavia.dicom;

/**
 * A class to represent a <i>tag</i> in the DICOM standard.<br>
 * This is a <code>group,element</code> pair.
 */
public class DicomTag implements Comparable
{
	/**
	 * This is the only group-4 constant in the table. 4 is 0x0004 and 5392 is 0x1510, so this is
	 * (0004,1510).
	 */
	public static final DicomTag Tag4_5392 = new DicomTag((short)4, (short)5392);
	/**
	 * Group 64 is 0x0040 and holds most of the constants in this table. Elements in this group run
	 * from 641 (0x0281) up to 57393 (0xE031). Past 32767 the short cast no longer keeps the
	 * decimal value as a positive number.
	 */
	public static final DicomTag Tag64_641 = new DicomTag((short)64, (short)641);
	public static final DicomTag Tag64_659 = new DicomTag((short)64, (short)659);
	public static final DicomTag Tag64_660 = new DicomTag((short)64, (short)660);
	public static final DicomTag Tag64_661 = new DicomTag((short)64, (short)661);
	public static final DicomTag Tag64_662 = new DicomTag((short)64, (short)662);
	public static final DicomTag Tag64_768 = new DicomTag((short)64, (short)768);
	public static final DicomTag Tag64_769 = new DicomTag((short)64, (short)769);
	public static final DicomTag Tag64_770 = new DicomTag((short)64, (short)770);
	public static final DicomTag Tag64_771 = new DicomTag((short)64, (short)771);
	public static final DicomTag Tag64_774 = new DicomTag((short)64, (short)774);
	public static final DicomTag Tag64_775 = new DicomTag((short)64, (short)775);
	public static final DicomTag Tag64_782 = new DicomTag((short)64, (short)782);
	public static final DicomTag Tag64_784 = new DicomTag((short)64, (short)784);
	public static final DicomTag Tag64_786 = new DicomTag((short)64, (short)786);
	public static final DicomTag Tag64_788 = new DicomTag((short)64, (short)788);
	public static final DicomTag Tag64_790 = new DicomTag((short)64, (short)790);
	public static final DicomTag Tag64_792 = new DicomTag((short)64, (short)792);
	public static final DicomTag Tag64_800 = new DicomTag((short)64, (short)800);
	public static final DicomTag Tag64_801 = new DicomTag((short)64, (short)801);
	public static final DicomTag Tag64_804 = new DicomTag((short)64, (short)804);
	public static final DicomTag Tag64_816 = new DicomTag((short)64, (short)816);
	public static final DicomTag Tag64_832 = new DicomTag((short)64, (short)832);
	public static final DicomTag Tag64_1024 = new DicomTag((short)64, (short)1024);
	public static final DicomTag Tag64_1088 = new DicomTag((short)64, (short)1088);
	public static final DicomTag Tag64_1089 = new DicomTag((short)64, (short)1089);
	public static final DicomTag Tag64_1280 = new DicomTag((short)64, (short)1280);
	public static final DicomTag Tag64_1290 = new DicomTag((short)64, (short)1290);
	public static final DicomTag Tag64_1298 = new DicomTag((short)64, (short)1298);
	public static final DicomTag Tag64_1299 = new DicomTag((short)64, (short)1299);
	public static final DicomTag Tag64_1301 = new DicomTag((short)64, (short)1301);
	public static final DicomTag Tag64_1304 = new DicomTag((short)64, (short)1304);
	public static final DicomTag Tag64_1306 = new DicomTag((short)64, (short)1306);
	public static final DicomTag Tag64_1312 = new DicomTag((short)64, (short)1312);
	public static final DicomTag Tag64_1360 = new DicomTag((short)64, (short)1360);
	public static final DicomTag Tag64_1361 = new DicomTag((short)64, (short)1361);
	public static final DicomTag Tag64_1364 = new DicomTag((short)64, (short)1364);
	public static final DicomTag Tag64_1365 = new DicomTag((short)64, (short)1365);
	public static final DicomTag Tag64_1366 = new DicomTag((short)64, (short)1366);
	/**
	 * Here the declaration order is not ascending by element: 1434 (0x059A) sits between 1366
	 * (0x0556) and 1376 (0x0560). Field order therefore says nothing about tag order. Sort through
	 * the Comparable implementation, not by field position.
	 */
	public static final DicomTag Tag64_1434 = new DicomTag((short)64, (short)1434);
	public static final DicomTag Tag64_1376 = new DicomTag((short)64, (short)1376);
	public static final DicomTag Tag64_1378 = new DicomTag((short)64, (short)1378);
	public static final DicomTag Tag64_1536 = new DicomTag((short)64, (short)1536);
	public static final DicomTag Tag64_1538 = new DicomTag((short)64, (short)1538);
	public static final DicomTag Tag64_1552 = new DicomTag((short)64, (short)1552);
	public static final DicomTag Tag64_1554 = new DicomTag((short)64, (short)1554);
	public static final DicomTag Tag64_1568 = new DicomTag((short)64, (short)1568);
	public static final DicomTag Tag64_1786 = new DicomTag((short)64, (short)1786);
	public static final DicomTag Tag64_1818 = new DicomTag((short)64, (short)1818);
	public static final DicomTag Tag64_1834 = new DicomTag((short)64, (short)1834);
	public static final DicomTag Tag64_1850 = new DicomTag((short)64, (short)1850);
	public static final DicomTag Tag64_1866 = new DicomTag((short)64, (short)1866);
	public static final DicomTag Tag64_2264 = new DicomTag((short)64, (short)2264);
	public static final DicomTag Tag64_2266 = new DicomTag((short)64, (short)2266);
	public static final DicomTag Tag64_2282 = new DicomTag((short)64, (short)2282);
	/**
	 * 4097 is 0x1001, and the constants that follow count up one element at a time. For example,
	 * 4106 is 0x100A and 4112 is 0x1010. Gaps in the decimal sequence are whole hex steps, not
	 * missing numbers.
	 */
	public static final DicomTag Tag64_4097 = new DicomTag((short)64, (short)4097);
	public static final DicomTag Tag64_4098 = new DicomTag((short)64, (short)4098);
	public static final DicomTag Tag64_4099 = new DicomTag((short)64, (short)4099);
	public static final DicomTag Tag64_4100 = new DicomTag((short)64, (short)4100);
	public static final DicomTag Tag64_4101 = new DicomTag((short)64, (short)4101);
	public static final DicomTag Tag64_4102 = new DicomTag((short)64, (short)4102);
	public static final DicomTag Tag64_4103 = new DicomTag((short)64, (short)4103);
	public static final DicomTag Tag64_4104 = new DicomTag((short)64, (short)4104);
	public static final DicomTag Tag64_4105 = new DicomTag((short)64, (short)4105);
	public static final DicomTag Tag64_4106 = new DicomTag((short)64, (short)4106);
	public static final DicomTag Tag64_4112 = new DicomTag((short)64, (short)4112);
	public static final DicomTag Tag64_4113 = new DicomTag((short)64, (short)4113);
	public static final DicomTag Tag64_4114 = new DicomTag((short)64, (short)4114);
	public static final DicomTag Tag64_4353 = new DicomTag((short)64, (short)4353);
	public static final DicomTag Tag64_4354 = new DicomTag((short)64, (short)4354);
	public static final DicomTag Tag64_4355 = new DicomTag((short)64, (short)4355);
	public static final DicomTag Tag64_5120 = new DicomTag((short)64, (short)5120);
	/**
	 * 8193 is 0x2001. Elements up to 32767 fit a signed short, so up to that point the short holds
	 * the same value as the name.
	 */
	public static final DicomTag Tag64_8193 = new DicomTag((short)64, (short)8193);
	public static final DicomTag Tag64_8196 = new DicomTag((short)64, (short)8196);
	public static final DicomTag Tag64_8197 = new DicomTag((short)64, (short)8197);
	public static final DicomTag Tag64_8198 = new DicomTag((short)64, (short)8198);
	public static final DicomTag Tag64_8199 = new DicomTag((short)64, (short)8199);
	public static final DicomTag Tag64_8200 = new DicomTag((short)64, (short)8200);
	public static final DicomTag Tag64_8201 = new DicomTag((short)64, (short)8201);
	public static final DicomTag Tag64_8208 = new DicomTag((short)64, (short)8208);
	public static final DicomTag Tag64_8214 = new DicomTag((short)64, (short)8214);
	public static final DicomTag Tag64_8215 = new DicomTag((short)64, (short)8215);
	public static final DicomTag Tag64_9216 = new DicomTag((short)64, (short)9216);
	public static final DicomTag Tag64_12289 = new DicomTag((short)64, (short)12289);
	/**
	 * 16385 is 0x4001. This is still below 32768, so the cast leaves it positive.
	 */
	public static final DicomTag Tag64_16385 = new DicomTag((short)64, (short)16385);
	public static final DicomTag Tag64_16386 = new DicomTag((short)64, (short)16386);
	public static final DicomTag Tag64_16387 = new DicomTag((short)64, (short)16387);
	public static final DicomTag Tag64_16388 = new DicomTag((short)64, (short)16388);
	public static final DicomTag Tag64_16389 = new DicomTag((short)64, (short)16389);
	public static final DicomTag Tag64_16390 = new DicomTag((short)64, (short)16390);
	public static final DicomTag Tag64_16391 = new DicomTag((short)64, (short)16391);
	public static final DicomTag Tag64_16393 = new DicomTag((short)64, (short)16393);
	public static final DicomTag Tag64_16400 = new DicomTag((short)64, (short)16400);
	public static final DicomTag Tag64_16401 = new DicomTag((short)64, (short)16401);
	public static final DicomTag Tag64_16405 = new DicomTag((short)64, (short)16405);
	public static final DicomTag Tag64_16406 = new DicomTag((short)64, (short)16406);
	public static final DicomTag Tag64_16408 = new DicomTag((short)64, (short)16408);
	public static final DicomTag Tag64_16409 = new DicomTag((short)64, (short)16409);
	public static final DicomTag Tag64_16416 = new DicomTag((short)64, (short)16416);
	public static final DicomTag Tag64_16417 = new DicomTag((short)64, (short)16417);
	public static final DicomTag Tag64_16418 = new DicomTag((short)64, (short)16418);
	public static final DicomTag Tag64_16419 = new DicomTag((short)64, (short)16419);
	public static final DicomTag Tag64_16421 = new DicomTag((short)64, (short)16421);
	public static final DicomTag Tag64_16422 = new DicomTag((short)64, (short)16422);
	public static final DicomTag Tag64_16423 = new DicomTag((short)64, (short)16423);
	public static final DicomTag Tag64_16424 = new DicomTag((short)64, (short)16424);
	public static final DicomTag Tag64_16425 = new DicomTag((short)64, (short)16425);
	public static final DicomTag Tag64_16432 = new DicomTag((short)64, (short)16432);
	public static final DicomTag Tag64_16433 = new DicomTag((short)64, (short)16433);
	public static final DicomTag Tag64_16434 = new DicomTag((short)64, (short)16434);
	public static final DicomTag Tag64_16435 = new DicomTag((short)64, (short)16435);
	public static final DicomTag Tag64_16436 = new DicomTag((short)64, (short)16436);
	public static final DicomTag Tag64_16437 = new DicomTag((short)64, (short)16437);
	public static final DicomTag Tag64_16438 = new DicomTag((short)64, (short)16438);
	public static final DicomTag Tag64_16439 = new DicomTag((short)64, (short)16439);
	public static final DicomTag Tag64_16448 = new DicomTag((short)64, (short)16448);
	public static final DicomTag Tag64_16449 = new DicomTag((short)64, (short)16449);
	public static final DicomTag Tag64_16464 = new DicomTag((short)64, (short)16464);
	public static final DicomTag Tag64_16465 = new DicomTag((short)64, (short)16465);
	public static final DicomTag Tag64_16466 = new DicomTag((short)64, (short)16466);
	/**
	 * This is the first element above 32767. In Java, (short)33538 keeps only the low 16 bits and
	 * gives -31998 (33538 - 65536), which is hex 0x8302. Any code that reads the element back as a
	 * short sees a negative number. Masking with 0xFFFF recovers 33538. Comparing raw shorts would
	 * put this tag before every element below 32768.
	 */
	public static final DicomTag Tag64_33538 = new DicomTag((short)64, (short)33538);
	public static final DicomTag Tag64_37012 = new DicomTag((short)64, (short)37012);
	public static final DicomTag Tag64_37014 = new DicomTag((short)64, (short)37014);
	public static final DicomTag Tag64_37016 = new DicomTag((short)64, (short)37016);
	public static final DicomTag Tag64_37392 = new DicomTag((short)64, (short)37392);
	public static final DicomTag Tag64_37393 = new DicomTag((short)64, (short)37393);
	public static final DicomTag Tag64_37394 = new DicomTag((short)64, (short)37394);
	public static final DicomTag Tag64_37398 = new DicomTag((short)64, (short)37398);
	public static final DicomTag Tag64_37412 = new DicomTag((short)64, (short)37412);
	public static final DicomTag Tag64_37413 = new DicomTag((short)64, (short)37413);
	/**
	 * 40976 is 0xA010 and is stored as -24560. All the A-range elements that follow are stored as
	 * negatives in the same way: 42800 (0xA730) becomes -22736.
	 */
	public static final DicomTag Tag64_40976 = new DicomTag((short)64, (short)40976);
	public static final DicomTag Tag64_40999 = new DicomTag((short)64, (short)40999);
	public static final DicomTag Tag64_41008 = new DicomTag((short)64, (short)41008);
	public static final DicomTag Tag64_41010 = new DicomTag((short)64, (short)41010);
	public static final DicomTag Tag64_41024 = new DicomTag((short)64, (short)41024);
	public static final DicomTag Tag64_41027 = new DicomTag((short)64, (short)41027);
	public static final DicomTag Tag64_41040 = new DicomTag((short)64, (short)41040);
	public static final DicomTag Tag64_41075 = new DicomTag((short)64, (short)41075);
	public static final DicomTag Tag64_41077 = new DicomTag((short)64, (short)41077);
	public static final DicomTag Tag64_41080 = new DicomTag((short)64, (short)41080);
	public static final DicomTag Tag64_41082 = new DicomTag((short)64, (short)41082);
	public static final DicomTag Tag64_41084 = new DicomTag((short)64, (short)41084);
	public static final DicomTag Tag64_41088 = new DicomTag((short)64, (short)41088);
	public static final DicomTag Tag64_41090 = new DicomTag((short)64, (short)41090);
	public static final DicomTag Tag64_41092 = new DicomTag((short)64, (short)41092);
	public static final DicomTag Tag64_41096 = new DicomTag((short)64, (short)41096);
	public static final DicomTag Tag64_41104 = new DicomTag((short)64, (short)41104);
	public static final DicomTag Tag64_41136 = new DicomTag((short)64, (short)41136);
	public static final DicomTag Tag64_41248 = new DicomTag((short)64, (short)41248);
	public static final DicomTag Tag64_41249 = new DicomTag((short)64, (short)41249);
	public static final DicomTag Tag64_41250 = new DicomTag((short)64, (short)41250);
	public static final DicomTag Tag64_41251 = new DicomTag((short)64, (short)41251);
	public static final DicomTag Tag64_41252 = new DicomTag((short)64, (short)41252);
	public static final DicomTag Tag64_41264 = new DicomTag((short)64, (short)41264);
	public static final DicomTag Tag64_41266 = new DicomTag((short)64, (short)41266);
	public static final DicomTag Tag64_41270 = new DicomTag((short)64, (short)41270);
	public static final DicomTag Tag64_41272 = new DicomTag((short)64, (short)41272);
	public static final DicomTag Tag64_41274 = new DicomTag((short)64, (short)41274);
	public static final DicomTag Tag64_41312 = new DicomTag((short)64, (short)41312);
	public static final DicomTag Tag64_41320 = new DicomTag((short)64, (short)41320);
	public static final DicomTag Tag64_41328 = new DicomTag((short)64, (short)41328);
	public static final DicomTag Tag64_41344 = new DicomTag((short)64, (short)41344);
	public static final DicomTag Tag64_41365 = new DicomTag((short)64, (short)41365);
	public static final DicomTag Tag64_41728 = new DicomTag((short)64, (short)41728);
	public static final DicomTag Tag64_41729 = new DicomTag((short)64, (short)41729);
	public static final DicomTag Tag64_41738 = new DicomTag((short)64, (short)41738);
	public static final DicomTag Tag64_41824 = new DicomTag((short)64, (short)41824);
	public static final DicomTag Tag64_41840 = new DicomTag((short)64, (short)41840);
	public static final DicomTag Tag64_41842 = new DicomTag((short)64, (short)41842);
	public static final DicomTag Tag64_41845 = new DicomTag((short)64, (short)41845);
	public static final DicomTag Tag64_41861 = new DicomTag((short)64, (short)41861);
	public static final DicomTag Tag64_41872 = new DicomTag((short)64, (short)41872);
	public static final DicomTag Tag64_42129 = new DicomTag((short)64, (short)42129);
	public static final DicomTag Tag64_42130 = new DicomTag((short)64, (short)42130);
	public static final DicomTag Tag64_42131 = new DicomTag((short)64, (short)42131);
	public static final DicomTag Tag64_42132 = new DicomTag((short)64, (short)42132);
	public static final DicomTag Tag64_42134 = new DicomTag((short)64, (short)42134);
	public static final DicomTag Tag64_42244 = new DicomTag((short)64, (short)42244);
	public static final DicomTag Tag64_42277 = new DicomTag((short)64, (short)42277);
	public static final DicomTag Tag64_42800 = new DicomTag((short)64, (short)42800);
	/**
	 * 45088 is 0xB020 and is stored as -20448.
	 */
	public static final DicomTag Tag64_45088 = new DicomTag((short)64, (short)45088);
	/**
	 * 56064 is 0xDB00 and is stored as -9472. The other DB-range elements that follow stay
	 * negative and ascend towards zero as the decimal value grows.
	 */
	public static final DicomTag Tag64_56064 = new DicomTag((short)64, (short)56064);
	public static final DicomTag Tag64_56070 = new DicomTag((short)64, (short)56070);
	public static final DicomTag Tag64_56071 = new DicomTag((short)64, (short)56071);
	public static final DicomTag Tag64_56075 = new DicomTag((short)64, (short)56075);
	public static final DicomTag Tag64_56076 = new DicomTag((short)64, (short)56076);
	public static final DicomTag Tag64_56077 = new DicomTag((short)64, (short)56077);
	public static final DicomTag Tag64_56179 = new DicomTag((short)64, (short)56179);
	/**
	 * 57345 is 0xE001 and is stored as -8191. The last constant of the group, 57393 (0xE031), is
	 * stored as -8143. Both still fit in 16 unsigned bits, so no information is lost, only the
	 * sign changes.
	 */
	public static final DicomTag Tag64_57345 = new DicomTag((short)64, (short)57345);
	public static final DicomTag Tag64_57348 = new DicomTag((short)64, (short)57348);
	public static final DicomTag Tag64_57350 = new DicomTag((short)64, (short)57350);
	public static final DicomTag Tag64_57352 = new DicomTag((short)64, (short)57352);
	public static final DicomTag Tag64_57360 = new DicomTag((short)64, (short)57360);
	public static final DicomTag Tag64_57361 = new DicomTag((short)64, (short)57361);
	public static final DicomTag Tag64_57376 = new DicomTag((short)64, (short)57376);
	public static final DicomTag Tag64_57377 = new DicomTag((short)64, (short)57377);
	public static final DicomTag Tag64_57378 = new DicomTag((short)64, (short)57378);
	public static final DicomTag Tag64_57379 = new DicomTag((short)64, (short)57379);
	public static final DicomTag Tag64_57380 = new DicomTag((short)64, (short)57380);
	public static final DicomTag Tag64_57392 = new DicomTag((short)64, (short)57392);
	public static final DicomTag Tag64_57393 = new DicomTag((short)64, (short)57393);
	/**
	 * Group 66 is 0x0042, and elements 16 to 20 are 0x0010 to 0x0014. Every group number in this
	 * table is well below 32768, so groups are never affected by the sign change that large
	 * elements get.
	 */
	public static final DicomTag Tag66_16 = new DicomTag((short)66, (short)16);
	public static final DicomTag Tag66_17 = new DicomTag((short)66, (short)17);
	public static final DicomTag Tag66_18 = new DicomTag((short)66, (short)18);
	public static final DicomTag Tag66_19 = new DicomTag((short)66, (short)19);
	public static final DicomTag Tag66_20 = new DicomTag((short)66, (short)20);
	/**
	 * Group 80 is 0x0050. Element 4 is 0x0004 and 48 is 0x0030.
	 */
	public static final DicomTag Tag80_4 = new DicomTag((short)80, (short)4);
	public static final DicomTag Tag80_16 = new DicomTag((short)80, (short)16);
	public static final DicomTag Tag80_18 = new DicomTag((short)80, (short)18);
	public static final DicomTag Tag80_20 = new DicomTag((short)80, (short)20);
	public static final DicomTag Tag80_22 = new DicomTag((short)80, (short)22);
	public static final DicomTag Tag80_23 = new DicomTag((short)80, (short)23);
	public static final DicomTag Tag80_24 = new DicomTag((short)80, (short)24);
	public static final DicomTag Tag80_25 = new DicomTag((short)80, (short)25);
	public static final DicomTag Tag80_32 = new DicomTag((short)80, (short)32);
	public static final DicomTag Tag80_48 = new DicomTag((short)80, (short)48);
	/**
	 * Group 84 is 0x0054. Its elements start at 16 (0x0010), and every element in this group stays
	 * below 32768.
	 */
	public static final DicomTag Tag84_16 = new DicomTag((short)84, (short)16);
	public static final DicomTag Tag84_17 = new DicomTag((short)84, (short)17);
	public static final DicomTag Tag84_18 = new DicomTag((short)84, (short)18);
	public static final DicomTag Tag84_19 = new DicomTag((short)84, (short)19);
	public static final DicomTag Tag84_20 = new DicomTag((short)84, (short)20);
	public static final DicomTag Tag84_21 = new DicomTag((short)84, (short)21);
	public static final DicomTag Tag84_22 = new DicomTag((short)84, (short)22);
	public static final DicomTag Tag84_23 = new DicomTag((short)84, (short)23);
	public static final DicomTag Tag84_24 = new DicomTag((short)84, (short)24);
	public static final DicomTag Tag84_32 = new DicomTag((short)84, (short)32);
	public static final DicomTag Tag84_33 = new DicomTag((short)84, (short)33);
	public static final DicomTag Tag84_34 = new DicomTag((short)84, (short)34);
	public static final DicomTag Tag84_48 = new DicomTag((short)84, (short)48);
	public static final DicomTag Tag84_49 = new DicomTag((short)84, (short)49);
	public static final DicomTag Tag84_50 = new DicomTag((short)84, (short)50);
	public static final DicomTag Tag84_51 = new DicomTag((short)84, (short)51);
	public static final DicomTag Tag84_54 = new DicomTag((short)84, (short)54);
	public static final DicomTag Tag84_56 = new DicomTag((short)84, (short)56);
	public static final DicomTag Tag84_57 = new DicomTag((short)84, (short)57);
	/**
	 * 80 is 0x0050. The runs 80-83, 96-99 and 112-115 are 0x0050-0x0053, 0x0060-0x0063 and
	 * 0x0070-0x0073.
	 */
	public static final DicomTag Tag84_80 = new DicomTag((short)84, (short)80);
	public static final DicomTag Tag84_81 = new DicomTag((short)84, (short)81);
	public static final DicomTag Tag84_82 = new DicomTag((short)84, (short)82);
	public static final DicomTag Tag84_83 = new DicomTag((short)84, (short)83);
	public static final DicomTag Tag84_96 = new DicomTag((short)84, (short)96);
	public static final DicomTag Tag84_97 = new DicomTag((short)84, (short)97);
	public static final DicomTag Tag84_98 = new DicomTag((short)84, (short)98);
	public static final DicomTag Tag84_99 = new DicomTag((short)84, (short)99);
	public static final DicomTag Tag84_112 = new DicomTag((short)84, (short)112);
	public static final DicomTag Tag84_113 = new DicomTag((short)84, (short)113);
	public static final DicomTag Tag84_114 = new DicomTag((short)84, (short)114);
	public static final DicomTag Tag84_115 = new DicomTag((short)84, (short)115);
	public static final DicomTag Tag84_128 = new DicomTag((short)84, (short)128);
	public static final DicomTag Tag84_129 = new DicomTag((short)84, (short)129);
	public static final DicomTag Tag84_144 = new DicomTag((short)84, (short)144);
	/**
	 * 256 is 0x0100 and 512 is 0x0200. The decimal jumps here are steps in the upper byte of the
	 * element.
	 */
	public static final DicomTag Tag84_256 = new DicomTag((short)84, (short)256);
	public static final DicomTag Tag84_257 = new DicomTag((short)84, (short)257);
	public static final DicomTag Tag84_512 = new DicomTag((short)84, (short)512);
	public static final DicomTag Tag84_514 = new DicomTag((short)84, (short)514);
	public static final DicomTag Tag84_528 = new DicomTag((short)84, (short)528);
	public static final DicomTag Tag84_529 = new DicomTag((short)84, (short)529);
	public static final DicomTag Tag84_544 = new DicomTag((short)84, (short)544);
	public static final DicomTag Tag84_546 = new DicomTag((short)84, (short)546);
	public static final DicomTag Tag84_768 = new DicomTag((short)84, (short)768);
	public static final DicomTag Tag84_770 = new DicomTag((short)84, (short)770);
	public static final DicomTag Tag84_772 = new DicomTag((short)84, (short)772);
	public static final DicomTag Tag84_774 = new DicomTag((short)84, (short)774);
	public static final DicomTag Tag84_776 = new DicomTag((short)84, (short)776);
	public static final DicomTag Tag84_1024 = new DicomTag((short)84, (short)1024);
	public static final DicomTag Tag84_1040 = new DicomTag((short)84, (short)1040);
	public static final DicomTag Tag84_1042 = new DicomTag((short)84, (short)1042);
	public static final DicomTag Tag84_1044 = new DicomTag((short)84, (short)1044);
	public static final DicomTag Tag84_1280 = new DicomTag((short)84, (short)1280);
	/**
	 * 4096 is 0x1000. The 4352 (0x1100), 4608 (0x1200), 4864 (0x1300) and 5120 (0x1400) runs below
	 * follow the same pattern.
	 */
	public static final DicomTag Tag84_4096 = new DicomTag((short)84, (short)4096);
	public static final DicomTag Tag84_4097 = new DicomTag((short)84, (short)4097);
	public static final DicomTag Tag84_4098 = new DicomTag((short)84, (short)4098);
	public static final DicomTag Tag84_4100 = new DicomTag((short)84, (short)4100);
	public static final DicomTag Tag84_4352 = new DicomTag((short)84, (short)4352);
	public static final DicomTag Tag84_4353 = new DicomTag((short)84, (short)4353);
	public static final DicomTag Tag84_4354 = new DicomTag((short)84, (short)4354);
	public static final DicomTag Tag84_4355 = new DicomTag((short)84, (short)4355);
	public static final DicomTag Tag84_4356 = new DicomTag((short)84, (short)4356);
	public static final DicomTag Tag84_4357 = new DicomTag((short)84, (short)4357);
	public static final DicomTag Tag84_4608 = new DicomTag((short)84, (short)4608);
	public static final DicomTag Tag84_4609 = new DicomTag((short)84, (short)4609);
	public static final DicomTag Tag84_4610 = new DicomTag((short)84, (short)4610);
	public static final DicomTag Tag84_4611 = new DicomTag((short)84, (short)4611);
	public static final DicomTag Tag84_4624 = new DicomTag((short)84, (short)4624);
	public static final DicomTag Tag84_4640 = new DicomTag((short)84, (short)4640);
	public static final DicomTag Tag84_4864 = new DicomTag((short)84, (short)4864);
	public static final DicomTag Tag84_4880 = new DicomTag((short)84, (short)4880);
	public static final DicomTag Tag84_4881 = new DicomTag((short)84, (short)4881);
	public static final DicomTag Tag84_4896 = new DicomTag((short)84, (short)4896);
	public static final DicomTag Tag84_4897 = new DicomTag((short)84, (short)4897);
	public static final DicomTag Tag84_4898 = new DicomTag((short)84, (short)4898);
	public static final DicomTag Tag84_4899 = new DicomTag((short)84, (short)4899);
	public static final DicomTag Tag84_4900 = new DicomTag((short)84, (short)4900);
	public static final DicomTag Tag84_4912 = new DicomTag((short)84, (short)4912);
	public static final DicomTag Tag84_5120 = new DicomTag((short)84, (short)5120);
	public static final DicomTag Tag84_5121 = new DicomTag((short)84, (short)5121);
	/**
	 * Group 96 is 0x0060. 12288 is 0x3000, and the following even steps are 0x3002, 0x3004, 0x3006
	 * and 0x3008. Then come 12304 (0x3010) and 12320 (0x3020).
	 */
	public static final DicomTag Tag96_12288 = new DicomTag((short)96, (short)12288);
	public static final DicomTag Tag96_12290 = new DicomTag((short)96, (short)12290);
	public static final DicomTag Tag96_12292 = new DicomTag((short)96, (short)12292);
	public static final DicomTag Tag96_12294 = new DicomTag((short)96, (short)12294);
	public static final DicomTag Tag96_12296 = new DicomTag((short)96, (short)12296);
	public static final DicomTag Tag96_12304 = new DicomTag((short)96, (short)12304);
	public static final DicomTag Tag96_12320 = new DicomTag((short)96, (short)12320);
	/**
	 * Group 98 is 0x0062. Elements 1 to 16 are 0x0001 to 0x0010, and element 7 is absent from the
	 * list.
	 */
	public static final DicomTag Tag98_1 = new DicomTag((short)98, (short)1);
	public static final DicomTag Tag98_2 = new DicomTag((short)98, (short)2);
	public static final DicomTag Tag98_3 = new DicomTag((short)98, (short)3);
	public static final DicomTag Tag98_4 = new DicomTag((short)98, (short)4);
	public static final DicomTag Tag98_5 = new DicomTag((short)98, (short)5);
	public static final DicomTag Tag98_6 = new DicomTag((short)98, (short)6);
	public static final DicomTag Tag98_8 = new DicomTag((short)98, (short)8);
	public static final DicomTag Tag98_9 = new DicomTag((short)98, (short)9);
	public static final DicomTag Tag98_10 = new DicomTag((short)98, (short)10);
	public static final DicomTag Tag98_11 = new DicomTag((short)98, (short)11);
	public static final DicomTag Tag98_12 = new DicomTag((short)98, (short)12);
	public static final DicomTag Tag98_13 = new DicomTag((short)98, (short)13);
	public static final DicomTag Tag98_14 = new DicomTag((short)98, (short)14);
	public static final DicomTag Tag98_15 = new DicomTag((short)98, (short)15);
	public static final DicomTag Tag98_16 = new DicomTag((short)98, (short)16);
	/**
	 * Group 100 is 0x0064. 15 is 0x000F and 16 is 0x0010.
	 */
	public static final DicomTag Tag100_2 = new DicomTag((short)100, (short)2);
	public static final DicomTag Tag100_3 = new DicomTag((short)100, (short)3);
	public static final DicomTag Tag100_5 = new DicomTag((short)100, (short)5);
	public static final DicomTag Tag100_7 = new DicomTag((short)100, (short)7);
	public static final DicomTag Tag100_8 = new DicomTag((short)100, (short)8);
	public static final DicomTag Tag100_9 = new DicomTag((short)100, (short)9);
	public static final DicomTag Tag100_15 = new DicomTag((short)100, (short)15);
	public static final DicomTag Tag100_16 = new DicomTag((short)100, (short)16);
	/**
	 * Group 112 is 0x0070. Elements here range from 1 (0x0001) to 796 (0x031C), so all of them are
	 * positive as shorts.
	 */
	public static final DicomTag Tag112_1 = new DicomTag((short)112, (short)1);
	public static final DicomTag Tag112_2 = new DicomTag((short)112, (short)2);
	public static final DicomTag Tag112_3 = new DicomTag((short)112, (short)3);
	public static final DicomTag Tag112_4 = new DicomTag((short)112, (short)4);
	public static final DicomTag Tag112_5 = new DicomTag((short)112, (short)5);
	public static final DicomTag Tag112_6 = new DicomTag((short)112, (short)6);
	public static final DicomTag Tag112_8 = new DicomTag((short)112, (short)8);
	public static final DicomTag Tag112_9 = new DicomTag((short)112, (short)9);
	public static final DicomTag Tag112_16 = new DicomTag((short)112, (short)16);
	public static final DicomTag Tag112_17 = new DicomTag((short)112, (short)17);
	public static final DicomTag Tag112_18 = new DicomTag((short)112, (short)18);
	public static final DicomTag Tag112_20 = new DicomTag((short)112, (short)20);
	public static final DicomTag Tag112_21 = new DicomTag((short)112, (short)21);
	public static final DicomTag Tag112_32 = new DicomTag((short)112, (short)32);
	public static final DicomTag Tag112_33 = new DicomTag((short)112, (short)33);
	public static final DicomTag Tag112_34 = new DicomTag((short)112, (short)34);
	public static final DicomTag Tag112_35 = new DicomTag((short)112, (short)35);
	public static final DicomTag Tag112_36 = new DicomTag((short)112, (short)36);
	/**
	 * 65 is 0x0041 and 66 is 0x0042. 82, 83 and 90 are 0x0052, 0x0053 and 0x005A.
	 */
	public static final DicomTag Tag112_65 = new DicomTag((short)112, (short)65);
	public static final DicomTag Tag112_66 = new DicomTag((short)112, (short)66);
	public static final DicomTag Tag112_82 = new DicomTag((short)112, (short)82);
	public static final DicomTag Tag112_83 = new DicomTag((short)112, (short)83);
	public static final DicomTag Tag112_90 = new DicomTag((short)112, (short)90);
	public static final DicomTag Tag112_96 = new DicomTag((short)112, (short)96);
	public static final DicomTag Tag112_98 = new DicomTag((short)112, (short)98);
	public static final DicomTag Tag112_102 = new DicomTag((short)112, (short)102);
	public static final DicomTag Tag112_103 = new DicomTag((short)112, (short)103);
	public static final DicomTag Tag112_104 = new DicomTag((short)112, (short)104);
	/**
	 * 128 is 0x0080, and the 256 run below starts at 0x0100.
	 */
	public static final DicomTag Tag112_128 = new DicomTag((short)112, (short)128);
	public static final DicomTag Tag112_129 = new DicomTag((short)112, (short)129);
	public static final DicomTag Tag112_130 = new DicomTag((short)112, (short)130);
	public static final DicomTag Tag112_131 = new DicomTag((short)112, (short)131);
	public static final DicomTag Tag112_132 = new DicomTag((short)112, (short)132);
	public static final DicomTag Tag112_134 = new DicomTag((short)112, (short)134);
	public static final DicomTag Tag112_256 = new DicomTag((short)112, (short)256);
	public static final DicomTag Tag112_257 = new DicomTag((short)112, (short)257);
	public static final DicomTag Tag112_258 = new DicomTag((short)112, (short)258);
	public static final DicomTag Tag112_259 = new DicomTag((short)112, (short)259);
	/**
	 * 774 is 0x0306. The constants that follow reach 796, which is 0x031C.
	 */
	public static final DicomTag Tag112_774 = new DicomTag((short)112, (short)774);
	public static final DicomTag Tag112_776 = new DicomTag((short)112, (short)776);
	public static final DicomTag Tag112_777 = new DicomTag((short)112, (short)777);
	public static final DicomTag Tag112_778 = new DicomTag((short)112, (short)778);
	public static final DicomTag Tag112_780 = new DicomTag((short)112, (short)780);
	public static final DicomTag Tag112_781 = new DicomTag((short)112, (short)781);
	public static final DicomTag Tag112_783 = new DicomTag((short)112, (short)783);
	public static final DicomTag Tag112_784 = new DicomTag((short)112, (short)784);
	public static final DicomTag Tag112_785 = new DicomTag((short)112, (short)785);
	public static final DicomTag Tag112_786 = new DicomTag((short)112, (short)786);
	public static final DicomTag Tag112_788 = new DicomTag((short)112, (short)788);
	public static final DicomTag Tag112_792 = new DicomTag((short)112, (short)792);
	public static final DicomTag Tag112_794 = new DicomTag((short)112, (short)794);
	/**
	 * Any new constant must have a group and element between 0 and 65535. A larger literal still
	 * compiles with the (short) cast but silently loses its upper bits: (short)65600 gives 64.
	 */
	public static final DicomTag Tag112_796 = new DicomTag((short)112, (short)796);

} // DicomTag
