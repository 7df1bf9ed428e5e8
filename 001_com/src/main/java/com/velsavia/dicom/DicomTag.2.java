package com.velsavia.dicom;

/**
 * A DICOM tag, identified by its group and element numbers.
 */

public class DicomTag implements Comparable {

    /**
     * Every literal carries a (short) cast because Java does not narrow an int constant to short
     * when it is passed as a constructor argument; without the cast these calls do not compile.
     * The two numbers in each name are the group and element in decimal, so 0x0004 and 0x1510 give
     * 4 and 5392. This constant alone starts with a capital T and has no underscore before the
     * group, so its spelling differs from the tag_<group>_<element> pattern the rest follow.
     */
    public static final DicomTag Tag4_5392 = new DicomTag((short) 0x0004, (short) 0x1510);
    /**
     * Group 0x0018 is 24 in decimal, the first number in every name from here to the end. The
     * element 0x1047 is 4096 + 64 + 7 = 4167. Entries are listed in ascending order of group, then
     * element. Element numbers that have no constant are skipped, so consecutive lines need not
     * differ by one.
     */
    public static final DicomTag tag_24_4167 = new DicomTag((short) 0x0018, (short) 0x1047);
    public static final DicomTag tag_24_4168 = new DicomTag((short) 0x0018, (short) 0x1048);
    public static final DicomTag tag_24_4169 = new DicomTag((short) 0x0018, (short) 0x1049);
    public static final DicomTag tag_24_4176 = new DicomTag((short) 0x0018, (short) 0x1050);
    public static final DicomTag tag_24_4192 = new DicomTag((short) 0x0018, (short) 0x1060);
    public static final DicomTag tag_24_4193 = new DicomTag((short) 0x0018, (short) 0x1061);
    public static final DicomTag tag_24_4194 = new DicomTag((short) 0x0018, (short) 0x1062);
    public static final DicomTag tag_24_4195 = new DicomTag((short) 0x0018, (short) 0x1063);
    public static final DicomTag tag_24_4196 = new DicomTag((short) 0x0018, (short) 0x1064);
    public static final DicomTag tag_24_4197 = new DicomTag((short) 0x0018, (short) 0x1065);
    public static final DicomTag tag_24_4198 = new DicomTag((short) 0x0018, (short) 0x1066);
    public static final DicomTag tag_24_4199 = new DicomTag((short) 0x0018, (short) 0x1067);
    public static final DicomTag tag_24_4200 = new DicomTag((short) 0x0018, (short) 0x1068);
    public static final DicomTag tag_24_4201 = new DicomTag((short) 0x0018, (short) 0x1069);
    /**
     * Hex digits a to f count 10 to 15, so 0x106a is 4096 + 96 + 10 = 4202. The jump to 4204 on
     * the next line reflects the skipped 0x106b, not a change in the naming rule.
     */
    public static final DicomTag tag_24_4202 = new DicomTag((short) 0x0018, (short) 0x106a);
    public static final DicomTag tag_24_4204 = new DicomTag((short) 0x0018, (short) 0x106c);
    public static final DicomTag tag_24_4206 = new DicomTag((short) 0x0018, (short) 0x106e);
    public static final DicomTag tag_24_4208 = new DicomTag((short) 0x0018, (short) 0x1070);
    public static final DicomTag tag_24_4209 = new DicomTag((short) 0x0018, (short) 0x1071);
    public static final DicomTag tag_24_4210 = new DicomTag((short) 0x0018, (short) 0x1072);
    public static final DicomTag tag_24_4211 = new DicomTag((short) 0x0018, (short) 0x1073);
    public static final DicomTag tag_24_4212 = new DicomTag((short) 0x0018, (short) 0x1074);
    public static final DicomTag tag_24_4213 = new DicomTag((short) 0x0018, (short) 0x1075);
    public static final DicomTag tag_24_4214 = new DicomTag((short) 0x0018, (short) 0x1076);
    public static final DicomTag tag_24_4215 = new DicomTag((short) 0x0018, (short) 0x1077);
    public static final DicomTag tag_24_4216 = new DicomTag((short) 0x0018, (short) 0x1078);
    public static final DicomTag tag_24_4217 = new DicomTag((short) 0x0018, (short) 0x1079);
    public static final DicomTag tag_24_4224 = new DicomTag((short) 0x0018, (short) 0x1080);
    public static final DicomTag tag_24_4225 = new DicomTag((short) 0x0018, (short) 0x1081);
    public static final DicomTag tag_24_4226 = new DicomTag((short) 0x0018, (short) 0x1082);
    public static final DicomTag tag_24_4227 = new DicomTag((short) 0x0018, (short) 0x1083);
    public static final DicomTag tag_24_4228 = new DicomTag((short) 0x0018, (short) 0x1084);
    public static final DicomTag tag_24_4229 = new DicomTag((short) 0x0018, (short) 0x1085);
    public static final DicomTag tag_24_4230 = new DicomTag((short) 0x0018, (short) 0x1086);
    public static final DicomTag tag_24_4232 = new DicomTag((short) 0x0018, (short) 0x1088);
    public static final DicomTag tag_24_4240 = new DicomTag((short) 0x0018, (short) 0x1090);
    public static final DicomTag tag_24_4244 = new DicomTag((short) 0x0018, (short) 0x1094);
    public static final DicomTag tag_24_4352 = new DicomTag((short) 0x0018, (short) 0x1100);
    public static final DicomTag tag_24_4368 = new DicomTag((short) 0x0018, (short) 0x1110);
    public static final DicomTag tag_24_4369 = new DicomTag((short) 0x0018, (short) 0x1111);
    public static final DicomTag tag_24_4372 = new DicomTag((short) 0x0018, (short) 0x1114);
    public static final DicomTag tag_24_4384 = new DicomTag((short) 0x0018, (short) 0x1120);
    public static final DicomTag tag_24_4385 = new DicomTag((short) 0x0018, (short) 0x1121);
    public static final DicomTag tag_24_4400 = new DicomTag((short) 0x0018, (short) 0x1130);
    public static final DicomTag tag_24_4401 = new DicomTag((short) 0x0018, (short) 0x1131);
    public static final DicomTag tag_24_4404 = new DicomTag((short) 0x0018, (short) 0x1134);
    public static final DicomTag tag_24_4405 = new DicomTag((short) 0x0018, (short) 0x1135);
    public static final DicomTag tag_24_4406 = new DicomTag((short) 0x0018, (short) 0x1136);
    public static final DicomTag tag_24_4407 = new DicomTag((short) 0x0018, (short) 0x1137);
    public static final DicomTag tag_24_4408 = new DicomTag((short) 0x0018, (short) 0x1138);
    public static final DicomTag tag_24_4410 = new DicomTag((short) 0x0018, (short) 0x113a);
    public static final DicomTag tag_24_4416 = new DicomTag((short) 0x0018, (short) 0x1140);
    public static final DicomTag tag_24_4417 = new DicomTag((short) 0x0018, (short) 0x1141);
    public static final DicomTag tag_24_4418 = new DicomTag((short) 0x0018, (short) 0x1142);
    public static final DicomTag tag_24_4419 = new DicomTag((short) 0x0018, (short) 0x1143);
    public static final DicomTag tag_24_4420 = new DicomTag((short) 0x0018, (short) 0x1144);
    public static final DicomTag tag_24_4421 = new DicomTag((short) 0x0018, (short) 0x1145);
    public static final DicomTag tag_24_4422 = new DicomTag((short) 0x0018, (short) 0x1146);
    public static final DicomTag tag_24_4423 = new DicomTag((short) 0x0018, (short) 0x1147);
    public static final DicomTag tag_24_4425 = new DicomTag((short) 0x0018, (short) 0x1149);
    public static final DicomTag tag_24_4432 = new DicomTag((short) 0x0018, (short) 0x1150);
    public static final DicomTag tag_24_4433 = new DicomTag((short) 0x0018, (short) 0x1151);
    public static final DicomTag tag_24_4434 = new DicomTag((short) 0x0018, (short) 0x1152);
    public static final DicomTag tag_24_4435 = new DicomTag((short) 0x0018, (short) 0x1153);
    public static final DicomTag tag_24_4436 = new DicomTag((short) 0x0018, (short) 0x1154);
    public static final DicomTag tag_24_4437 = new DicomTag((short) 0x0018, (short) 0x1155);
    public static final DicomTag tag_24_4438 = new DicomTag((short) 0x0018, (short) 0x1156);
    public static final DicomTag tag_24_4442 = new DicomTag((short) 0x0018, (short) 0x115a);
    public static final DicomTag tag_24_4446 = new DicomTag((short) 0x0018, (short) 0x115e);
    public static final DicomTag tag_24_4448 = new DicomTag((short) 0x0018, (short) 0x1160);
    public static final DicomTag tag_24_4449 = new DicomTag((short) 0x0018, (short) 0x1161);
    public static final DicomTag tag_24_4450 = new DicomTag((short) 0x0018, (short) 0x1162);
    public static final DicomTag tag_24_4452 = new DicomTag((short) 0x0018, (short) 0x1164);
    public static final DicomTag tag_24_4454 = new DicomTag((short) 0x0018, (short) 0x1166);
    public static final DicomTag tag_24_4464 = new DicomTag((short) 0x0018, (short) 0x1170);
    public static final DicomTag tag_24_4480 = new DicomTag((short) 0x0018, (short) 0x1180);
    public static final DicomTag tag_24_4481 = new DicomTag((short) 0x0018, (short) 0x1181);
    public static final DicomTag tag_24_4482 = new DicomTag((short) 0x0018, (short) 0x1182);
    public static final DicomTag tag_24_4483 = new DicomTag((short) 0x0018, (short) 0x1183);
    public static final DicomTag tag_24_4484 = new DicomTag((short) 0x0018, (short) 0x1184);
    public static final DicomTag tag_24_4496 = new DicomTag((short) 0x0018, (short) 0x1190);
    public static final DicomTag tag_24_4497 = new DicomTag((short) 0x0018, (short) 0x1191);
    public static final DicomTag tag_24_4512 = new DicomTag((short) 0x0018, (short) 0x11a0);
    public static final DicomTag tag_24_4514 = new DicomTag((short) 0x0018, (short) 0x11a2);
    public static final DicomTag tag_24_4608 = new DicomTag((short) 0x0018, (short) 0x1200);
    public static final DicomTag tag_24_4609 = new DicomTag((short) 0x0018, (short) 0x1201);
    public static final DicomTag tag_24_4624 = new DicomTag((short) 0x0018, (short) 0x1210);
    public static final DicomTag tag_24_4672 = new DicomTag((short) 0x0018, (short) 0x1240);
    public static final DicomTag tag_24_4674 = new DicomTag((short) 0x0018, (short) 0x1242);
    public static final DicomTag tag_24_4675 = new DicomTag((short) 0x0018, (short) 0x1243);
    public static final DicomTag tag_24_4676 = new DicomTag((short) 0x0018, (short) 0x1244);
    public static final DicomTag tag_24_4688 = new DicomTag((short) 0x0018, (short) 0x1250);
    public static final DicomTag tag_24_4689 = new DicomTag((short) 0x0018, (short) 0x1251);
    public static final DicomTag tag_24_4704 = new DicomTag((short) 0x0018, (short) 0x1260);
    public static final DicomTag tag_24_4705 = new DicomTag((short) 0x0018, (short) 0x1261);
    public static final DicomTag tag_24_4864 = new DicomTag((short) 0x0018, (short) 0x1300);
    public static final DicomTag tag_24_4865 = new DicomTag((short) 0x0018, (short) 0x1301);
    public static final DicomTag tag_24_4866 = new DicomTag((short) 0x0018, (short) 0x1302);
    public static final DicomTag tag_24_4880 = new DicomTag((short) 0x0018, (short) 0x1310);
    public static final DicomTag tag_24_4882 = new DicomTag((short) 0x0018, (short) 0x1312);
    public static final DicomTag tag_24_4884 = new DicomTag((short) 0x0018, (short) 0x1314);
    public static final DicomTag tag_24_4885 = new DicomTag((short) 0x0018, (short) 0x1315);
    public static final DicomTag tag_24_4886 = new DicomTag((short) 0x0018, (short) 0x1316);
    public static final DicomTag tag_24_4888 = new DicomTag((short) 0x0018, (short) 0x1318);
    public static final DicomTag tag_24_5120 = new DicomTag((short) 0x0018, (short) 0x1400);
    public static final DicomTag tag_24_5121 = new DicomTag((short) 0x0018, (short) 0x1401);
    public static final DicomTag tag_24_5122 = new DicomTag((short) 0x0018, (short) 0x1402);
    public static final DicomTag tag_24_5123 = new DicomTag((short) 0x0018, (short) 0x1403);
    public static final DicomTag tag_24_5124 = new DicomTag((short) 0x0018, (short) 0x1404);
    public static final DicomTag tag_24_5125 = new DicomTag((short) 0x0018, (short) 0x1405);
    public static final DicomTag tag_24_5137 = new DicomTag((short) 0x0018, (short) 0x1411);
    public static final DicomTag tag_24_5138 = new DicomTag((short) 0x0018, (short) 0x1412);
    public static final DicomTag tag_24_5139 = new DicomTag((short) 0x0018, (short) 0x1413);
    public static final DicomTag tag_24_5200 = new DicomTag((short) 0x0018, (short) 0x1450);
    public static final DicomTag tag_24_5216 = new DicomTag((short) 0x0018, (short) 0x1460);
    public static final DicomTag tag_24_5232 = new DicomTag((short) 0x0018, (short) 0x1470);
    public static final DicomTag tag_24_5248 = new DicomTag((short) 0x0018, (short) 0x1480);
    public static final DicomTag tag_24_5264 = new DicomTag((short) 0x0018, (short) 0x1490);
    public static final DicomTag tag_24_5265 = new DicomTag((short) 0x0018, (short) 0x1491);
    public static final DicomTag tag_24_5269 = new DicomTag((short) 0x0018, (short) 0x1495);
    public static final DicomTag tag_24_5376 = new DicomTag((short) 0x0018, (short) 0x1500);
    public static final DicomTag tag_24_5384 = new DicomTag((short) 0x0018, (short) 0x1508);
    /**
     * This constant has the same element number 0x1510 as Tag4_5392, but the group is 0x0018
     * instead of 0x0004, so the two are different tags. Only the group and element together
     * identify one, and the names differ only in their first number.
     */
    public static final DicomTag tag_24_5392 = new DicomTag((short) 0x0018, (short) 0x1510);
    public static final DicomTag tag_24_5393 = new DicomTag((short) 0x0018, (short) 0x1511);
    public static final DicomTag tag_24_5408 = new DicomTag((short) 0x0018, (short) 0x1520);
    public static final DicomTag tag_24_5409 = new DicomTag((short) 0x0018, (short) 0x1521);
    public static final DicomTag tag_24_5424 = new DicomTag((short) 0x0018, (short) 0x1530);
    public static final DicomTag tag_24_5425 = new DicomTag((short) 0x0018, (short) 0x1531);
    public static final DicomTag tag_24_5632 = new DicomTag((short) 0x0018, (short) 0x1600);
    public static final DicomTag tag_24_5634 = new DicomTag((short) 0x0018, (short) 0x1602);
    public static final DicomTag tag_24_5636 = new DicomTag((short) 0x0018, (short) 0x1604);
    public static final DicomTag tag_24_5638 = new DicomTag((short) 0x0018, (short) 0x1606);
    public static final DicomTag tag_24_5640 = new DicomTag((short) 0x0018, (short) 0x1608);
    public static final DicomTag tag_24_5648 = new DicomTag((short) 0x0018, (short) 0x1610);
    public static final DicomTag tag_24_5650 = new DicomTag((short) 0x0018, (short) 0x1612);
    public static final DicomTag tag_24_5664 = new DicomTag((short) 0x0018, (short) 0x1620);
    public static final DicomTag tag_24_5666 = new DicomTag((short) 0x0018, (short) 0x1622);
    public static final DicomTag tag_24_5667 = new DicomTag((short) 0x0018, (short) 0x1623);
    public static final DicomTag tag_24_5668 = new DicomTag((short) 0x0018, (short) 0x1624);
    public static final DicomTag tag_24_5888 = new DicomTag((short) 0x0018, (short) 0x1700);
    public static final DicomTag tag_24_5890 = new DicomTag((short) 0x0018, (short) 0x1702);
    public static final DicomTag tag_24_5892 = new DicomTag((short) 0x0018, (short) 0x1704);
    public static final DicomTag tag_24_5894 = new DicomTag((short) 0x0018, (short) 0x1706);
    public static final DicomTag tag_24_5896 = new DicomTag((short) 0x0018, (short) 0x1708);
    public static final DicomTag tag_24_5904 = new DicomTag((short) 0x0018, (short) 0x1710);
    public static final DicomTag tag_24_5906 = new DicomTag((short) 0x0018, (short) 0x1712);
    public static final DicomTag tag_24_5920 = new DicomTag((short) 0x0018, (short) 0x1720);
    public static final DicomTag tag_24_6144 = new DicomTag((short) 0x0018, (short) 0x1800);
    public static final DicomTag tag_24_6145 = new DicomTag((short) 0x0018, (short) 0x1801);
    public static final DicomTag tag_24_6146 = new DicomTag((short) 0x0018, (short) 0x1802);
    public static final DicomTag tag_24_6147 = new DicomTag((short) 0x0018, (short) 0x1803);
    public static final DicomTag tag_24_8193 = new DicomTag((short) 0x0018, (short) 0x2001);
    public static final DicomTag tag_24_8194 = new DicomTag((short) 0x0018, (short) 0x2002);
    public static final DicomTag tag_24_8195 = new DicomTag((short) 0x0018, (short) 0x2003);
    public static final DicomTag tag_24_8196 = new DicomTag((short) 0x0018, (short) 0x2004);
    public static final DicomTag tag_24_8197 = new DicomTag((short) 0x0018, (short) 0x2005);
    public static final DicomTag tag_24_8198 = new DicomTag((short) 0x0018, (short) 0x2006);
    public static final DicomTag tag_24_8208 = new DicomTag((short) 0x0018, (short) 0x2010);
    public static final DicomTag tag_24_8224 = new DicomTag((short) 0x0018, (short) 0x2020);
    public static final DicomTag tag_24_8240 = new DicomTag((short) 0x0018, (short) 0x2030);
    /**
     * The name follows the hex value across larger jumps too: 0x3100 is 12288 + 256 = 12544, right
     * after 0x2030 = 8240.
     */
    public static final DicomTag tag_24_12544 = new DicomTag((short) 0x0018, (short) 0x3100);
    public static final DicomTag tag_24_12545 = new DicomTag((short) 0x0018, (short) 0x3101);
    public static final DicomTag tag_24_12546 = new DicomTag((short) 0x0018, (short) 0x3102);
    public static final DicomTag tag_24_12547 = new DicomTag((short) 0x0018, (short) 0x3103);
    public static final DicomTag tag_24_12548 = new DicomTag((short) 0x0018, (short) 0x3104);
    public static final DicomTag tag_24_12549 = new DicomTag((short) 0x0018, (short) 0x3105);
    public static final DicomTag tag_24_16384 = new DicomTag((short) 0x0018, (short) 0x4000);
    public static final DicomTag tag_24_20480 = new DicomTag((short) 0x0018, (short) 0x5000);
    public static final DicomTag tag_24_20496 = new DicomTag((short) 0x0018, (short) 0x5010);
    public static final DicomTag tag_24_20498 = new DicomTag((short) 0x0018, (short) 0x5012);
    public static final DicomTag tag_24_20512 = new DicomTag((short) 0x0018, (short) 0x5020);
    public static final DicomTag tag_24_20513 = new DicomTag((short) 0x0018, (short) 0x5021);
    public static final DicomTag tag_24_20514 = new DicomTag((short) 0x0018, (short) 0x5022);
    public static final DicomTag tag_24_20516 = new DicomTag((short) 0x0018, (short) 0x5024);
    public static final DicomTag tag_24_20518 = new DicomTag((short) 0x0018, (short) 0x5026);
    public static final DicomTag tag_24_20519 = new DicomTag((short) 0x0018, (short) 0x5027);
    public static final DicomTag tag_24_20520 = new DicomTag((short) 0x0018, (short) 0x5028);
    public static final DicomTag tag_24_20521 = new DicomTag((short) 0x0018, (short) 0x5029);
    public static final DicomTag tag_24_20528 = new DicomTag((short) 0x0018, (short) 0x5030);
    public static final DicomTag tag_24_20544 = new DicomTag((short) 0x0018, (short) 0x5040);
    public static final DicomTag tag_24_20560 = new DicomTag((short) 0x0018, (short) 0x5050);
    public static final DicomTag tag_24_20736 = new DicomTag((short) 0x0018, (short) 0x5100);
    public static final DicomTag tag_24_20737 = new DicomTag((short) 0x0018, (short) 0x5101);
    public static final DicomTag tag_24_20740 = new DicomTag((short) 0x0018, (short) 0x5104);
    public static final DicomTag tag_24_21008 = new DicomTag((short) 0x0018, (short) 0x5210);
    public static final DicomTag tag_24_21010 = new DicomTag((short) 0x0018, (short) 0x5212);
    public static final DicomTag tag_24_24576 = new DicomTag((short) 0x0018, (short) 0x6000);
    public static final DicomTag tag_24_24593 = new DicomTag((short) 0x0018, (short) 0x6011);
    public static final DicomTag tag_24_24594 = new DicomTag((short) 0x0018, (short) 0x6012);
    public static final DicomTag tag_24_24596 = new DicomTag((short) 0x0018, (short) 0x6014);
    public static final DicomTag tag_24_24598 = new DicomTag((short) 0x0018, (short) 0x6016);
    public static final DicomTag tag_24_24600 = new DicomTag((short) 0x0018, (short) 0x6018);
    public static final DicomTag tag_24_24602 = new DicomTag((short) 0x0018, (short) 0x601a);
    public static final DicomTag tag_24_24604 = new DicomTag((short) 0x0018, (short) 0x601c);
    public static final DicomTag tag_24_24606 = new DicomTag((short) 0x0018, (short) 0x601e);
    public static final DicomTag tag_24_24608 = new DicomTag((short) 0x0018, (short) 0x6020);
    public static final DicomTag tag_24_24610 = new DicomTag((short) 0x0018, (short) 0x6022);
    public static final DicomTag tag_24_24612 = new DicomTag((short) 0x0018, (short) 0x6024);
    public static final DicomTag tag_24_24614 = new DicomTag((short) 0x0018, (short) 0x6026);
    public static final DicomTag tag_24_24616 = new DicomTag((short) 0x0018, (short) 0x6028);
    public static final DicomTag tag_24_24618 = new DicomTag((short) 0x0018, (short) 0x602a);
    public static final DicomTag tag_24_24620 = new DicomTag((short) 0x0018, (short) 0x602c);
    public static final DicomTag tag_24_24622 = new DicomTag((short) 0x0018, (short) 0x602e);
    public static final DicomTag tag_24_24624 = new DicomTag((short) 0x0018, (short) 0x6030);
    public static final DicomTag tag_24_24625 = new DicomTag((short) 0x0018, (short) 0x6031);
    public static final DicomTag tag_24_24626 = new DicomTag((short) 0x0018, (short) 0x6032);
    public static final DicomTag tag_24_24628 = new DicomTag((short) 0x0018, (short) 0x6034);
    public static final DicomTag tag_24_24630 = new DicomTag((short) 0x0018, (short) 0x6036);
    public static final DicomTag tag_24_24632 = new DicomTag((short) 0x0018, (short) 0x6038);
    public static final DicomTag tag_24_24633 = new DicomTag((short) 0x0018, (short) 0x6039);
    public static final DicomTag tag_24_24634 = new DicomTag((short) 0x0018, (short) 0x603a);
    public static final DicomTag tag_24_24635 = new DicomTag((short) 0x0018, (short) 0x603b);
    public static final DicomTag tag_24_24636 = new DicomTag((short) 0x0018, (short) 0x603c);
    public static final DicomTag tag_24_24637 = new DicomTag((short) 0x0018, (short) 0x603d);
    public static final DicomTag tag_24_24638 = new DicomTag((short) 0x0018, (short) 0x603e);
    public static final DicomTag tag_24_24639 = new DicomTag((short) 0x0018, (short) 0x603f);
    public static final DicomTag tag_24_24640 = new DicomTag((short) 0x0018, (short) 0x6040);
    public static final DicomTag tag_24_24641 = new DicomTag((short) 0x0018, (short) 0x6041);
    public static final DicomTag tag_24_24642 = new DicomTag((short) 0x0018, (short) 0x6042);
    public static final DicomTag tag_24_24643 = new DicomTag((short) 0x0018, (short) 0x6043);
    public static final DicomTag tag_24_24644 = new DicomTag((short) 0x0018, (short) 0x6044);
    public static final DicomTag tag_24_24646 = new DicomTag((short) 0x0018, (short) 0x6046);
    public static final DicomTag tag_24_24648 = new DicomTag((short) 0x0018, (short) 0x6048);
    public static final DicomTag tag_24_24650 = new DicomTag((short) 0x0018, (short) 0x604a);
    public static final DicomTag tag_24_24652 = new DicomTag((short) 0x0018, (short) 0x604c);
    public static final DicomTag tag_24_24654 = new DicomTag((short) 0x0018, (short) 0x604e);
    public static final DicomTag tag_24_24656 = new DicomTag((short) 0x0018, (short) 0x6050);
    public static final DicomTag tag_24_24658 = new DicomTag((short) 0x0018, (short) 0x6052);
    public static final DicomTag tag_24_24660 = new DicomTag((short) 0x0018, (short) 0x6054);
    public static final DicomTag tag_24_24662 = new DicomTag((short) 0x0018, (short) 0x6056);
    public static final DicomTag tag_24_24664 = new DicomTag((short) 0x0018, (short) 0x6058);
    public static final DicomTag tag_24_24666 = new DicomTag((short) 0x0018, (short) 0x605a);
    public static final DicomTag tag_24_24672 = new DicomTag((short) 0x0018, (short) 0x6060);
    public static final DicomTag tag_24_28672 = new DicomTag((short) 0x0018, (short) 0x7000);
    public static final DicomTag tag_24_28673 = new DicomTag((short) 0x0018, (short) 0x7001);
    public static final DicomTag tag_24_28676 = new DicomTag((short) 0x0018, (short) 0x7004);
    public static final DicomTag tag_24_28677 = new DicomTag((short) 0x0018, (short) 0x7005);
    public static final DicomTag tag_24_28678 = new DicomTag((short) 0x0018, (short) 0x7006);
    public static final DicomTag tag_24_28680 = new DicomTag((short) 0x0018, (short) 0x7008);
    public static final DicomTag tag_24_28682 = new DicomTag((short) 0x0018, (short) 0x700a);
    public static final DicomTag tag_24_28684 = new DicomTag((short) 0x0018, (short) 0x700c);
    public static final DicomTag tag_24_28686 = new DicomTag((short) 0x0018, (short) 0x700e);
    public static final DicomTag tag_24_28688 = new DicomTag((short) 0x0018, (short) 0x7010);
    public static final DicomTag tag_24_28689 = new DicomTag((short) 0x0018, (short) 0x7011);
    public static final DicomTag tag_24_28690 = new DicomTag((short) 0x0018, (short) 0x7012);
    public static final DicomTag tag_24_28692 = new DicomTag((short) 0x0018, (short) 0x7014);
    public static final DicomTag tag_24_28694 = new DicomTag((short) 0x0018, (short) 0x7016);
    public static final DicomTag tag_24_28698 = new DicomTag((short) 0x0018, (short) 0x701a);
    public static final DicomTag tag_24_28704 = new DicomTag((short) 0x0018, (short) 0x7020);
    public static final DicomTag tag_24_28706 = new DicomTag((short) 0x0018, (short) 0x7022);
    public static final DicomTag tag_24_28708 = new DicomTag((short) 0x0018, (short) 0x7024);
    public static final DicomTag tag_24_28710 = new DicomTag((short) 0x0018, (short) 0x7026);
    public static final DicomTag tag_24_28712 = new DicomTag((short) 0x0018, (short) 0x7028);
    public static final DicomTag tag_24_28714 = new DicomTag((short) 0x0018, (short) 0x702a);
    public static final DicomTag tag_24_28715 = new DicomTag((short) 0x0018, (short) 0x702b);
    public static final DicomTag tag_24_28720 = new DicomTag((short) 0x0018, (short) 0x7030);
    public static final DicomTag tag_24_28722 = new DicomTag((short) 0x0018, (short) 0x7032);
    public static final DicomTag tag_24_28724 = new DicomTag((short) 0x0018, (short) 0x7034);
    public static final DicomTag tag_24_28726 = new DicomTag((short) 0x0018, (short) 0x7036);
    public static final DicomTag tag_24_28728 = new DicomTag((short) 0x0018, (short) 0x7038);
    public static final DicomTag tag_24_28736 = new DicomTag((short) 0x0018, (short) 0x7040);
    public static final DicomTag tag_24_28737 = new DicomTag((short) 0x0018, (short) 0x7041);
    public static final DicomTag tag_24_28738 = new DicomTag((short) 0x0018, (short) 0x7042);
    public static final DicomTag tag_24_28740 = new DicomTag((short) 0x0018, (short) 0x7044);
    public static final DicomTag tag_24_28742 = new DicomTag((short) 0x0018, (short) 0x7046);
    public static final DicomTag tag_24_28744 = new DicomTag((short) 0x0018, (short) 0x7048);
    public static final DicomTag tag_24_28748 = new DicomTag((short) 0x0018, (short) 0x704c);
    public static final DicomTag tag_24_28752 = new DicomTag((short) 0x0018, (short) 0x7050);
    public static final DicomTag tag_24_28754 = new DicomTag((short) 0x0018, (short) 0x7052);
    public static final DicomTag tag_24_28756 = new DicomTag((short) 0x0018, (short) 0x7054);
    public static final DicomTag tag_24_28758 = new DicomTag((short) 0x0018, (short) 0x7056);
    public static final DicomTag tag_24_28760 = new DicomTag((short) 0x0018, (short) 0x7058);
    public static final DicomTag tag_24_28768 = new DicomTag((short) 0x0018, (short) 0x7060);
    public static final DicomTag tag_24_28770 = new DicomTag((short) 0x0018, (short) 0x7062);
    public static final DicomTag tag_24_28772 = new DicomTag((short) 0x0018, (short) 0x7064);
    /**
     * 0x7065 (28773) is the last element in this list that stays non-negative as a short, since a
     * short tops out at 0x7fff = 32767.
     */
    public static final DicomTag tag_24_28773 = new DicomTag((short) 0x0018, (short) 0x7065);
    /**
     * Element numbers from here on are above 0x7fff, so the (short) cast wraps them to negative
     * values. For example, 0x8150 is 33104 unsigned but is stored as 33104 - 65536 = -32432. The
     * decimal in each name is the unsigned value, not the stored short. Plain widening to int
     * keeps the sign and yields -32432; widening and masking with 0xFFFF gives 33104 back.
     */
    public static final DicomTag tag_24_33104 = new DicomTag((short) 0x0018, (short) 0x8150);
    public static final DicomTag tag_24_33105 = new DicomTag((short) 0x0018, (short) 0x8151);
    /**
     * The 0x90xx block is negative in the same way. 0x9004 (36868) is stored as -28668, and 0x9155
     * (37205) on the last line is stored as -28331. Among themselves these negative values still
     * rise in listed order (-32432 < -28668 < -28331). In signed short order, though, every entry
     * from 0x8150 on falls before 0x1047 even though it is listed after it.
     */
    public static final DicomTag tag_24_36868 = new DicomTag((short) 0x0018, (short) 0x9004);
    public static final DicomTag tag_24_36869 = new DicomTag((short) 0x0018, (short) 0x9005);
    public static final DicomTag tag_24_36870 = new DicomTag((short) 0x0018, (short) 0x9006);
    public static final DicomTag tag_24_36872 = new DicomTag((short) 0x0018, (short) 0x9008);
    public static final DicomTag tag_24_36873 = new DicomTag((short) 0x0018, (short) 0x9009);
    public static final DicomTag tag_24_36880 = new DicomTag((short) 0x0018, (short) 0x9010);
    public static final DicomTag tag_24_36881 = new DicomTag((short) 0x0018, (short) 0x9011);
    public static final DicomTag tag_24_36882 = new DicomTag((short) 0x0018, (short) 0x9012);
    public static final DicomTag tag_24_36884 = new DicomTag((short) 0x0018, (short) 0x9014);
    public static final DicomTag tag_24_36885 = new DicomTag((short) 0x0018, (short) 0x9015);
    public static final DicomTag tag_24_36886 = new DicomTag((short) 0x0018, (short) 0x9016);
    public static final DicomTag tag_24_36887 = new DicomTag((short) 0x0018, (short) 0x9017);
    public static final DicomTag tag_24_36888 = new DicomTag((short) 0x0018, (short) 0x9018);
    public static final DicomTag tag_24_36889 = new DicomTag((short) 0x0018, (short) 0x9019);
    public static final DicomTag tag_24_36896 = new DicomTag((short) 0x0018, (short) 0x9020);
    public static final DicomTag tag_24_36897 = new DicomTag((short) 0x0018, (short) 0x9021);
    public static final DicomTag tag_24_36898 = new DicomTag((short) 0x0018, (short) 0x9022);
    public static final DicomTag tag_24_36900 = new DicomTag((short) 0x0018, (short) 0x9024);
    public static final DicomTag tag_24_36901 = new DicomTag((short) 0x0018, (short) 0x9025);
    public static final DicomTag tag_24_36902 = new DicomTag((short) 0x0018, (short) 0x9026);
    public static final DicomTag tag_24_36903 = new DicomTag((short) 0x0018, (short) 0x9027);
    public static final DicomTag tag_24_36904 = new DicomTag((short) 0x0018, (short) 0x9028);
    public static final DicomTag tag_24_36905 = new DicomTag((short) 0x0018, (short) 0x9029);
    public static final DicomTag tag_24_36912 = new DicomTag((short) 0x0018, (short) 0x9030);
    public static final DicomTag tag_24_36914 = new DicomTag((short) 0x0018, (short) 0x9032);
    public static final DicomTag tag_24_36915 = new DicomTag((short) 0x0018, (short) 0x9033);
    public static final DicomTag tag_24_36916 = new DicomTag((short) 0x0018, (short) 0x9034);
    public static final DicomTag tag_24_36917 = new DicomTag((short) 0x0018, (short) 0x9035);
    public static final DicomTag tag_24_36918 = new DicomTag((short) 0x0018, (short) 0x9036);
    public static final DicomTag tag_24_36919 = new DicomTag((short) 0x0018, (short) 0x9037);
    public static final DicomTag tag_24_36929 = new DicomTag((short) 0x0018, (short) 0x9041);
    public static final DicomTag tag_24_36930 = new DicomTag((short) 0x0018, (short) 0x9042);
    public static final DicomTag tag_24_36931 = new DicomTag((short) 0x0018, (short) 0x9043);
    public static final DicomTag tag_24_36932 = new DicomTag((short) 0x0018, (short) 0x9044);
    public static final DicomTag tag_24_36933 = new DicomTag((short) 0x0018, (short) 0x9045);
    public static final DicomTag tag_24_36934 = new DicomTag((short) 0x0018, (short) 0x9046);
    public static final DicomTag tag_24_36935 = new DicomTag((short) 0x0018, (short) 0x9047);
    public static final DicomTag tag_24_36936 = new DicomTag((short) 0x0018, (short) 0x9048);
    public static final DicomTag tag_24_36937 = new DicomTag((short) 0x0018, (short) 0x9049);
    public static final DicomTag tag_24_36944 = new DicomTag((short) 0x0018, (short) 0x9050);
    public static final DicomTag tag_24_36945 = new DicomTag((short) 0x0018, (short) 0x9051);
    public static final DicomTag tag_24_36946 = new DicomTag((short) 0x0018, (short) 0x9052);
    public static final DicomTag tag_24_36947 = new DicomTag((short) 0x0018, (short) 0x9053);
    public static final DicomTag tag_24_36948 = new DicomTag((short) 0x0018, (short) 0x9054);
    public static final DicomTag tag_24_36952 = new DicomTag((short) 0x0018, (short) 0x9058);
    public static final DicomTag tag_24_36953 = new DicomTag((short) 0x0018, (short) 0x9059);
    public static final DicomTag tag_24_36960 = new DicomTag((short) 0x0018, (short) 0x9060);
    public static final DicomTag tag_24_36961 = new DicomTag((short) 0x0018, (short) 0x9061);
    public static final DicomTag tag_24_36962 = new DicomTag((short) 0x0018, (short) 0x9062);
    public static final DicomTag tag_24_36963 = new DicomTag((short) 0x0018, (short) 0x9063);
    public static final DicomTag tag_24_36964 = new DicomTag((short) 0x0018, (short) 0x9064);
    public static final DicomTag tag_24_36965 = new DicomTag((short) 0x0018, (short) 0x9065);
    public static final DicomTag tag_24_36966 = new DicomTag((short) 0x0018, (short) 0x9066);
    public static final DicomTag tag_24_36967 = new DicomTag((short) 0x0018, (short) 0x9067);
    public static final DicomTag tag_24_36969 = new DicomTag((short) 0x0018, (short) 0x9069);
    public static final DicomTag tag_24_36976 = new DicomTag((short) 0x0018, (short) 0x9070);
    public static final DicomTag tag_24_36979 = new DicomTag((short) 0x0018, (short) 0x9073);
    public static final DicomTag tag_24_36980 = new DicomTag((short) 0x0018, (short) 0x9074);
    public static final DicomTag tag_24_36981 = new DicomTag((short) 0x0018, (short) 0x9075);
    public static final DicomTag tag_24_36982 = new DicomTag((short) 0x0018, (short) 0x9076);
    public static final DicomTag tag_24_36983 = new DicomTag((short) 0x0018, (short) 0x9077);
    public static final DicomTag tag_24_36984 = new DicomTag((short) 0x0018, (short) 0x9078);
    public static final DicomTag tag_24_36985 = new DicomTag((short) 0x0018, (short) 0x9079);
    public static final DicomTag tag_24_36992 = new DicomTag((short) 0x0018, (short) 0x9080);
    public static final DicomTag tag_24_36993 = new DicomTag((short) 0x0018, (short) 0x9081);
    public static final DicomTag tag_24_36994 = new DicomTag((short) 0x0018, (short) 0x9082);
    public static final DicomTag tag_24_36995 = new DicomTag((short) 0x0018, (short) 0x9083);
    public static final DicomTag tag_24_36996 = new DicomTag((short) 0x0018, (short) 0x9084);
    public static final DicomTag tag_24_36997 = new DicomTag((short) 0x0018, (short) 0x9085);
    public static final DicomTag tag_24_36999 = new DicomTag((short) 0x0018, (short) 0x9087);
    public static final DicomTag tag_24_37001 = new DicomTag((short) 0x0018, (short) 0x9089);
    public static final DicomTag tag_24_37008 = new DicomTag((short) 0x0018, (short) 0x9090);
    public static final DicomTag tag_24_37009 = new DicomTag((short) 0x0018, (short) 0x9091);
    public static final DicomTag tag_24_37010 = new DicomTag((short) 0x0018, (short) 0x9092);
    public static final DicomTag tag_24_37011 = new DicomTag((short) 0x0018, (short) 0x9093);
    public static final DicomTag tag_24_37012 = new DicomTag((short) 0x0018, (short) 0x9094);
    public static final DicomTag tag_24_37013 = new DicomTag((short) 0x0018, (short) 0x9095);
    public static final DicomTag tag_24_37014 = new DicomTag((short) 0x0018, (short) 0x9096);
    public static final DicomTag tag_24_37016 = new DicomTag((short) 0x0018, (short) 0x9098);
    public static final DicomTag tag_24_37120 = new DicomTag((short) 0x0018, (short) 0x9100);
    public static final DicomTag tag_24_37121 = new DicomTag((short) 0x0018, (short) 0x9101);
    public static final DicomTag tag_24_37123 = new DicomTag((short) 0x0018, (short) 0x9103);
    public static final DicomTag tag_24_37124 = new DicomTag((short) 0x0018, (short) 0x9104);
    public static final DicomTag tag_24_37125 = new DicomTag((short) 0x0018, (short) 0x9105);
    public static final DicomTag tag_24_37126 = new DicomTag((short) 0x0018, (short) 0x9106);
    public static final DicomTag tag_24_37127 = new DicomTag((short) 0x0018, (short) 0x9107);
    public static final DicomTag tag_24_37138 = new DicomTag((short) 0x0018, (short) 0x9112);
    public static final DicomTag tag_24_37140 = new DicomTag((short) 0x0018, (short) 0x9114);
    public static final DicomTag tag_24_37141 = new DicomTag((short) 0x0018, (short) 0x9115);
    public static final DicomTag tag_24_37143 = new DicomTag((short) 0x0018, (short) 0x9117);
    public static final DicomTag tag_24_37144 = new DicomTag((short) 0x0018, (short) 0x9118);
    public static final DicomTag tag_24_37145 = new DicomTag((short) 0x0018, (short) 0x9119);
    public static final DicomTag tag_24_37157 = new DicomTag((short) 0x0018, (short) 0x9125);
    public static final DicomTag tag_24_37158 = new DicomTag((short) 0x0018, (short) 0x9126);
    public static final DicomTag tag_24_37159 = new DicomTag((short) 0x0018, (short) 0x9127);
    public static final DicomTag tag_24_37191 = new DicomTag((short) 0x0018, (short) 0x9147);
    public static final DicomTag tag_24_37201 = new DicomTag((short) 0x0018, (short) 0x9151);
    public static final DicomTag tag_24_37202 = new DicomTag((short) 0x0018, (short) 0x9152);
    public static final DicomTag tag_24_37205 = new DicomTag((short) 0x0018, (short) 0x9155);
}
