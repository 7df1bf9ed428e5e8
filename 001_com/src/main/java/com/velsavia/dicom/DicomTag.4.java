package com.velsavia.dicom;

/**
 * Holds the DicomTag constants, each built from two 16-bit numbers: a group number first, then an
 * element number. The class implements the raw Comparable interface, so compareTo takes an Object
 * and any type check or cast has to happen inside that method. Every constant name encodes its two
 * arguments as signed decimal values, so a name can be checked against its constructor call by
 * converting the hex literals.
 */
public class DicomTag implements Comparable {

    /**
     * This is the only constant in group 0x0004. Its name is spelled differently from the TAG_
     * constants but keeps the same group-then-element decimal scheme: 0x0004 is 4 and 0x1510 is
     * 5392. Callers refer to it by this exact spelling, so it cannot be renamed to match the
     * others without updating them.
     */
    public static final DicomTag Tag4_5392;
    /**
     * The group 0x0022 constants start here. 0x0022 is 34, so each name reads TAG_34_ followed by
     * the element in decimal. For example, element 0x1007 gives TAG_34_4103.
     */
    public static final DicomTag TAG_34_20;
    public static final DicomTag TAG_34_21;
    public static final DicomTag TAG_34_22;
    public static final DicomTag TAG_34_23;
    public static final DicomTag TAG_34_24;
    public static final DicomTag TAG_34_25;
    public static final DicomTag TAG_34_26;
    public static final DicomTag TAG_34_27;
    public static final DicomTag TAG_34_28;
    public static final DicomTag TAG_34_29;
    public static final DicomTag TAG_34_30;
    public static final DicomTag TAG_34_32;
    public static final DicomTag TAG_34_33;
    public static final DicomTag TAG_34_34;
    public static final DicomTag TAG_34_49;
    public static final DicomTag TAG_34_50;
    public static final DicomTag TAG_34_53;
    public static final DicomTag TAG_34_54;
    public static final DicomTag TAG_34_55;
    public static final DicomTag TAG_34_56;
    public static final DicomTag TAG_34_57;
    public static final DicomTag TAG_34_65;
    public static final DicomTag TAG_34_66;
    public static final DicomTag TAG_34_72;
    public static final DicomTag TAG_34_73;
    public static final DicomTag TAG_34_78;
    public static final DicomTag TAG_34_85;
    public static final DicomTag TAG_34_86;
    public static final DicomTag TAG_34_87;
    public static final DicomTag TAG_34_88;
    public static final DicomTag TAG_34_4103;
    public static final DicomTag TAG_34_4104;
    public static final DicomTag TAG_34_4112;
    public static final DicomTag TAG_34_4121;
    public static final DicomTag TAG_34_4132;
    public static final DicomTag TAG_34_4133;
    public static final DicomTag TAG_34_4136;
    public static final DicomTag TAG_34_4137;
    public static final DicomTag TAG_34_4147;
    public static final DicomTag TAG_34_4149;
    public static final DicomTag TAG_34_4151;
    public static final DicomTag TAG_34_4153;
    public static final DicomTag TAG_34_4160;
    public static final DicomTag TAG_34_4164;
    public static final DicomTag TAG_34_4176;
    public static final DicomTag TAG_34_4179;
    public static final DicomTag TAG_34_4180;
    public static final DicomTag TAG_34_4185;
    public static final DicomTag TAG_34_4197;
    public static final DicomTag TAG_34_4198;
    public static final DicomTag TAG_34_4240;
    public static final DicomTag TAG_34_4242;
    public static final DicomTag TAG_34_4243;
    public static final DicomTag TAG_34_4244;
    public static final DicomTag TAG_34_4246;
    public static final DicomTag TAG_34_4352;
    public static final DicomTag TAG_34_4353;
    public static final DicomTag TAG_34_4355;
    public static final DicomTag TAG_34_4385;
    public static final DicomTag TAG_34_4386;
    public static final DicomTag TAG_34_4389;
    public static final DicomTag TAG_34_4400;
    public static final DicomTag TAG_34_4401;
    public static final DicomTag TAG_34_4402;
    public static final DicomTag TAG_34_4403;
    public static final DicomTag TAG_34_4405;
    public static final DicomTag TAG_34_4416;
    public static final DicomTag TAG_34_4432;
    public static final DicomTag TAG_34_4435;
    public static final DicomTag TAG_34_4437;
    public static final DicomTag TAG_34_4441;
    public static final DicomTag TAG_34_4624;
    public static final DicomTag TAG_34_4625;
    public static final DicomTag TAG_34_4626;
    public static final DicomTag TAG_34_4640;
    public static final DicomTag TAG_34_4645;
    public static final DicomTag TAG_34_4656;
    public static final DicomTag TAG_34_4688;
    public static final DicomTag TAG_34_4693;
    public static final DicomTag TAG_34_4695;
    public static final DicomTag TAG_34_4704;
    public static final DicomTag TAG_34_4706;
    public static final DicomTag TAG_34_4723;
    public static final DicomTag TAG_34_4864;
    public static final DicomTag TAG_34_4880;
    public static final DicomTag TAG_34_4912;
    /**
     * The group 0x0028 constants start here, and 0x0028 is 40. This group runs from small elements
     * up to 0x7FE0 and then continues into elements at 0x9001 and above. Those higher elements get
     * NEG names, as explained at the first of them.
     */
    public static final DicomTag TAG_40_2;
    public static final DicomTag TAG_40_3;
    public static final DicomTag TAG_40_4;
    public static final DicomTag TAG_40_5;
    public static final DicomTag TAG_40_6;
    public static final DicomTag TAG_40_8;
    public static final DicomTag TAG_40_9;
    public static final DicomTag TAG_40_10;
    public static final DicomTag TAG_40_16;
    public static final DicomTag TAG_40_17;
    public static final DicomTag TAG_40_18;
    public static final DicomTag TAG_40_20;
    public static final DicomTag TAG_40_48;
    public static final DicomTag TAG_40_49;
    public static final DicomTag TAG_40_50;
    public static final DicomTag TAG_40_52;
    public static final DicomTag TAG_40_64;
    public static final DicomTag TAG_40_80;
    public static final DicomTag TAG_40_81;
    public static final DicomTag TAG_40_95;
    public static final DicomTag TAG_40_96;
    public static final DicomTag TAG_40_97;
    public static final DicomTag TAG_40_98;
    public static final DicomTag TAG_40_99;
    public static final DicomTag TAG_40_101;
    public static final DicomTag TAG_40_102;
    public static final DicomTag TAG_40_104;
    public static final DicomTag TAG_40_105;
    public static final DicomTag TAG_40_112;
    public static final DicomTag TAG_40_113;
    public static final DicomTag TAG_40_128;
    public static final DicomTag TAG_40_129;
    public static final DicomTag TAG_40_130;
    public static final DicomTag TAG_40_144;
    public static final DicomTag TAG_40_145;
    public static final DicomTag TAG_40_146;
    public static final DicomTag TAG_40_147;
    public static final DicomTag TAG_40_148;
    public static final DicomTag TAG_40_256;
    public static final DicomTag TAG_40_257;
    public static final DicomTag TAG_40_258;
    public static final DicomTag TAG_40_259;
    public static final DicomTag TAG_40_260;
    public static final DicomTag TAG_40_261;
    public static final DicomTag TAG_40_262;
    public static final DicomTag TAG_40_263;
    public static final DicomTag TAG_40_264;
    public static final DicomTag TAG_40_265;
    public static final DicomTag TAG_40_272;
    public static final DicomTag TAG_40_273;
    public static final DicomTag TAG_40_288;
    public static final DicomTag TAG_40_289;
    public static final DicomTag TAG_40_512;
    public static final DicomTag TAG_40_768;
    public static final DicomTag TAG_40_769;
    public static final DicomTag TAG_40_770;
    public static final DicomTag TAG_40_771;
    public static final DicomTag TAG_40_1024;
    public static final DicomTag TAG_40_1025;
    public static final DicomTag TAG_40_1026;
    public static final DicomTag TAG_40_1027;
    public static final DicomTag TAG_40_1028;
    public static final DicomTag TAG_40_2562;
    public static final DicomTag TAG_40_2564;
    public static final DicomTag TAG_40_4160;
    public static final DicomTag TAG_40_4161;
    public static final DicomTag TAG_40_4176;
    public static final DicomTag TAG_40_4177;
    public static final DicomTag TAG_40_4178;
    public static final DicomTag TAG_40_4179;
    public static final DicomTag TAG_40_4180;
    public static final DicomTag TAG_40_4181;
    public static final DicomTag TAG_40_4182;
    public static final DicomTag TAG_40_4224;
    public static final DicomTag TAG_40_4240;
    public static final DicomTag TAG_40_4352;
    public static final DicomTag TAG_40_4353;
    public static final DicomTag TAG_40_4354;
    public static final DicomTag TAG_40_4355;
    public static final DicomTag TAG_40_4356;
    public static final DicomTag TAG_40_4608;
    public static final DicomTag TAG_40_4609;
    public static final DicomTag TAG_40_4610;
    public static final DicomTag TAG_40_4611;
    public static final DicomTag TAG_40_4612;
    public static final DicomTag TAG_40_4641;
    public static final DicomTag TAG_40_4642;
    public static final DicomTag TAG_40_4643;
    public static final DicomTag TAG_40_4864;
    public static final DicomTag TAG_40_4944;
    public static final DicomTag TAG_40_4945;
    public static final DicomTag TAG_40_4946;
    public static final DicomTag TAG_40_4954;
    public static final DicomTag TAG_40_5121;
    public static final DicomTag TAG_40_5122;
    public static final DicomTag TAG_40_5123;
    public static final DicomTag TAG_40_5124;
    public static final DicomTag TAG_40_5125;
    public static final DicomTag TAG_40_5126;
    public static final DicomTag TAG_40_5127;
    public static final DicomTag TAG_40_5128;
    public static final DicomTag TAG_40_5131;
    public static final DicomTag TAG_40_5132;
    public static final DicomTag TAG_40_5133;
    public static final DicomTag TAG_40_5134;
    public static final DicomTag TAG_40_5135;
    public static final DicomTag TAG_40_5136;
    public static final DicomTag TAG_40_8192;
    public static final DicomTag TAG_40_8464;
    public static final DicomTag TAG_40_8466;
    public static final DicomTag TAG_40_8468;
    public static final DicomTag TAG_40_12288;
    public static final DicomTag TAG_40_12290;
    public static final DicomTag TAG_40_12291;
    public static final DicomTag TAG_40_12292;
    public static final DicomTag TAG_40_12294;
    public static final DicomTag TAG_40_12304;
    public static final DicomTag TAG_40_12560;
    public static final DicomTag TAG_40_16384;
    public static final DicomTag TAG_40_20480;
    public static final DicomTag TAG_40_24592;
    public static final DicomTag TAG_40_24608;
    public static final DicomTag TAG_40_24610;
    public static final DicomTag TAG_40_24611;
    public static final DicomTag TAG_40_24624;
    public static final DicomTag TAG_40_24640;
    public static final DicomTag TAG_40_24832;
    public static final DicomTag TAG_40_24833;
    public static final DicomTag TAG_40_24834;
    public static final DicomTag TAG_40_24848;
    public static final DicomTag TAG_40_24850;
    public static final DicomTag TAG_40_24852;
    public static final DicomTag TAG_40_24864;
    public static final DicomTag TAG_40_24976;
    /**
     * 0x7FE0 is 32736, the largest element in this group that still fits a signed short as a
     * positive value. Every element after it in this group is above 0x7FFF.
     */
    public static final DicomTag TAG_40_32736;
    /**
     * Elements from 0x8000 up do not fit a positive short, so the name carries the negative value
     * the cast produces. For example, 0x9001 is 36865, and 36865 - 65536 = -28671. Because of
     * this, the decimal numbers in these names fall while the hex elements rise, so a new constant
     * must be placed by its hex value, not by the digits in its name.
     */
    public static final DicomTag TAG_40_NEG28671;
    public static final DicomTag TAG_40_NEG28670;
    public static final DicomTag TAG_40_NEG28669;
    public static final DicomTag TAG_40_NEG28519;
    public static final DicomTag TAG_40_NEG28408;
    public static final DicomTag TAG_40_NEG28400;
    public static final DicomTag TAG_40_NEG28366;
    public static final DicomTag TAG_40_NEG28347;
    public static final DicomTag TAG_40_NEG28107;
    public static final DicomTag TAG_40_NEG27631;
    public static final DicomTag TAG_40_NEG27627;
    public static final DicomTag TAG_40_NEG27626;
    public static final DicomTag TAG_40_NEG27614;
    public static final DicomTag TAG_40_NEG27581;
    public static final DicomTag TAG_40_NEG27580;
    public static final DicomTag TAG_40_NEG27579;
    public static final DicomTag TAG_40_NEG27578;
    public static final DicomTag TAG_40_NEG27564;
    public static final DicomTag TAG_40_NEG27532;
    public static final DicomTag TAG_40_NEG27528;
    public static final DicomTag TAG_40_NEG27391;
    public static final DicomTag TAG_40_NEG27390;
    public static final DicomTag TAG_40_NEG27389;
    public static final DicomTag TAG_40_NEG27387;
    public static final DicomTag TAG_40_NEG27386;
    public static final DicomTag TAG_40_NEG27385;
    public static final DicomTag TAG_40_NEG27360;
    public static final DicomTag TAG_40_NEG27337;
    /**
     * The group 0x0032 constants start here. 0x0032 is 50, so element 0x000A becomes TAG_50_10.
     */
    public static final DicomTag TAG_50_10;
    public static final DicomTag TAG_50_12;
    public static final DicomTag TAG_50_18;
    public static final DicomTag TAG_50_50;
    public static final DicomTag TAG_50_51;
    public static final DicomTag TAG_50_52;
    public static final DicomTag TAG_50_53;
    public static final DicomTag TAG_50_4096;
    public static final DicomTag TAG_50_4097;
    public static final DicomTag TAG_50_4112;
    public static final DicomTag TAG_50_4113;
    public static final DicomTag TAG_50_4128;
    public static final DicomTag TAG_50_4129;
    public static final DicomTag TAG_50_4144;
    public static final DicomTag TAG_50_4146;
    public static final DicomTag TAG_50_4147;
    public static final DicomTag TAG_50_4148;
    public static final DicomTag TAG_50_4160;
    public static final DicomTag TAG_50_4161;
    public static final DicomTag TAG_50_4176;
    public static final DicomTag TAG_50_4177;
    public static final DicomTag TAG_50_4181;
    public static final DicomTag TAG_50_4192;
    public static final DicomTag TAG_50_4196;
    public static final DicomTag TAG_50_4208;
    public static final DicomTag TAG_50_16384;
    /**
     * The group 0x0038 constants start here. 0x0038 is 56, so element 0x0004 becomes TAG_56_4.
     */
    public static final DicomTag TAG_56_4;
    public static final DicomTag TAG_56_8;
    public static final DicomTag TAG_56_16;
    public static final DicomTag TAG_56_17;
    public static final DicomTag TAG_56_20;
    public static final DicomTag TAG_56_22;
    public static final DicomTag TAG_56_26;
    public static final DicomTag TAG_56_27;
    public static final DicomTag TAG_56_28;
    public static final DicomTag TAG_56_29;
    public static final DicomTag TAG_56_30;
    public static final DicomTag TAG_56_32;
    public static final DicomTag TAG_56_33;
    public static final DicomTag TAG_56_48;
    public static final DicomTag TAG_56_50;
    public static final DicomTag TAG_56_64;
    public static final DicomTag TAG_56_68;
    public static final DicomTag TAG_56_80;
    public static final DicomTag TAG_56_96;
    public static final DicomTag TAG_56_98;
    public static final DicomTag TAG_56_100;
    public static final DicomTag TAG_56_256;
    public static final DicomTag TAG_56_768;
    public static final DicomTag TAG_56_1024;
    public static final DicomTag TAG_56_1280;
    public static final DicomTag TAG_56_1282;
    public static final DicomTag TAG_56_16384;
    /**
     * The group 0x003A constants start here. 0x003A is 58, so element 0x0200 becomes TAG_58_512.
     */
    public static final DicomTag TAG_58_4;
    public static final DicomTag TAG_58_5;
    public static final DicomTag TAG_58_16;
    public static final DicomTag TAG_58_26;
    public static final DicomTag TAG_58_32;
    public static final DicomTag TAG_58_512;
    public static final DicomTag TAG_58_514;
    public static final DicomTag TAG_58_515;
    public static final DicomTag TAG_58_517;
    public static final DicomTag TAG_58_520;
    public static final DicomTag TAG_58_521;
    public static final DicomTag TAG_58_522;
    public static final DicomTag TAG_58_524;
    public static final DicomTag TAG_58_528;
    public static final DicomTag TAG_58_529;
    public static final DicomTag TAG_58_530;
    public static final DicomTag TAG_58_531;
    public static final DicomTag TAG_58_532;
    public static final DicomTag TAG_58_533;
    public static final DicomTag TAG_58_536;
    public static final DicomTag TAG_58_538;
    public static final DicomTag TAG_58_544;
    public static final DicomTag TAG_58_545;
    public static final DicomTag TAG_58_546;
    public static final DicomTag TAG_58_547;
    public static final DicomTag TAG_58_560;
    public static final DicomTag TAG_58_561;
    public static final DicomTag TAG_58_576;
    public static final DicomTag TAG_58_577;
    public static final DicomTag TAG_58_578;
    public static final DicomTag TAG_58_580;
    public static final DicomTag TAG_58_581;
    public static final DicomTag TAG_58_582;
    public static final DicomTag TAG_58_583;
    public static final DicomTag TAG_58_584;
    public static final DicomTag TAG_58_768;
    public static final DicomTag TAG_58_769;
    public static final DicomTag TAG_58_770;
    /**
     * The group 0x0040 constants start here. 0x0040 is 64, so element 0x0280 becomes TAG_64_640.
     */
    public static final DicomTag TAG_64_1;
    public static final DicomTag TAG_64_2;
    public static final DicomTag TAG_64_3;
    public static final DicomTag TAG_64_4;
    public static final DicomTag TAG_64_5;
    public static final DicomTag TAG_64_6;
    public static final DicomTag TAG_64_7;
    public static final DicomTag TAG_64_8;
    public static final DicomTag TAG_64_9;
    public static final DicomTag TAG_64_10;
    public static final DicomTag TAG_64_11;
    public static final DicomTag TAG_64_16;
    public static final DicomTag TAG_64_17;
    public static final DicomTag TAG_64_18;
    public static final DicomTag TAG_64_32;
    public static final DicomTag TAG_64_38;
    public static final DicomTag TAG_64_39;
    public static final DicomTag TAG_64_49;
    public static final DicomTag TAG_64_50;
    public static final DicomTag TAG_64_51;
    public static final DicomTag TAG_64_53;
    public static final DicomTag TAG_64_54;
    public static final DicomTag TAG_64_57;
    public static final DicomTag TAG_64_58;
    public static final DicomTag TAG_64_256;
    public static final DicomTag TAG_64_544;
    public static final DicomTag TAG_64_577;
    public static final DicomTag TAG_64_578;
    public static final DicomTag TAG_64_579;
    public static final DicomTag TAG_64_580;
    public static final DicomTag TAG_64_581;
    public static final DicomTag TAG_64_592;
    public static final DicomTag TAG_64_593;
    public static final DicomTag TAG_64_594;
    public static final DicomTag TAG_64_595;
    public static final DicomTag TAG_64_596;
    public static final DicomTag TAG_64_597;
    public static final DicomTag TAG_64_608;
    public static final DicomTag TAG_64_609;
    public static final DicomTag TAG_64_624;
    public static final DicomTag TAG_64_629;
    public static final DicomTag TAG_64_640;

    static {
        // Each blank static final field above must be assigned exactly once in this block. Leaving
        // a field out, or assigning it twice, is a compile error rather than a null at run time.
        // Every argument carries an explicit short cast. Java does not narrow an int literal to
        // short when it is passed to a method or constructor, so even small values such as 0x0004
        // need the cast to compile. The cast is also where values above 0x7FFF turn negative. Each
        // constant here is a separate object made with new. The block leaves no field null once
        // class initialization finishes.
        Tag4_5392 = new DicomTag((short) 0x0004, (short) 0x1510);
        // The group 0x0022 assignments follow in ascending element order, matching the order of
        // the field declarations. 0x0014 is 20, which is why this field is TAG_34_20.
        TAG_34_20 = new DicomTag((short) 0x0022, (short) 0x0014);
        TAG_34_21 = new DicomTag((short) 0x0022, (short) 0x0015);
        TAG_34_22 = new DicomTag((short) 0x0022, (short) 0x0016);
        TAG_34_23 = new DicomTag((short) 0x0022, (short) 0x0017);
        TAG_34_24 = new DicomTag((short) 0x0022, (short) 0x0018);
        TAG_34_25 = new DicomTag((short) 0x0022, (short) 0x0019);
        TAG_34_26 = new DicomTag((short) 0x0022, (short) 0x001A);
        TAG_34_27 = new DicomTag((short) 0x0022, (short) 0x001B);
        TAG_34_28 = new DicomTag((short) 0x0022, (short) 0x001C);
        TAG_34_29 = new DicomTag((short) 0x0022, (short) 0x001D);
        TAG_34_30 = new DicomTag((short) 0x0022, (short) 0x001E);
        TAG_34_32 = new DicomTag((short) 0x0022, (short) 0x0020);
        TAG_34_33 = new DicomTag((short) 0x0022, (short) 0x0021);
        // Here the group and the element are both 0x0022, so both numbers in the name are 34.
        TAG_34_34 = new DicomTag((short) 0x0022, (short) 0x0022);
        TAG_34_49 = new DicomTag((short) 0x0022, (short) 0x0031);
        TAG_34_50 = new DicomTag((short) 0x0022, (short) 0x0032);
        TAG_34_53 = new DicomTag((short) 0x0022, (short) 0x0035);
        TAG_34_54 = new DicomTag((short) 0x0022, (short) 0x0036);
        TAG_34_55 = new DicomTag((short) 0x0022, (short) 0x0037);
        TAG_34_56 = new DicomTag((short) 0x0022, (short) 0x0038);
        TAG_34_57 = new DicomTag((short) 0x0022, (short) 0x0039);
        TAG_34_65 = new DicomTag((short) 0x0022, (short) 0x0041);
        TAG_34_66 = new DicomTag((short) 0x0022, (short) 0x0042);
        TAG_34_72 = new DicomTag((short) 0x0022, (short) 0x0048);
        TAG_34_73 = new DicomTag((short) 0x0022, (short) 0x0049);
        TAG_34_78 = new DicomTag((short) 0x0022, (short) 0x004E);
        TAG_34_85 = new DicomTag((short) 0x0022, (short) 0x0055);
        TAG_34_86 = new DicomTag((short) 0x0022, (short) 0x0056);
        TAG_34_87 = new DicomTag((short) 0x0022, (short) 0x0057);
        TAG_34_88 = new DicomTag((short) 0x0022, (short) 0x0058);
        // The elements jump from 0x0058 to 0x1007, which is 4096 + 7 = 4103. Gaps in the sequence
        // are simply elements that have no constant in this class.
        TAG_34_4103 = new DicomTag((short) 0x0022, (short) 0x1007);
        TAG_34_4104 = new DicomTag((short) 0x0022, (short) 0x1008);
        TAG_34_4112 = new DicomTag((short) 0x0022, (short) 0x1010);
        TAG_34_4121 = new DicomTag((short) 0x0022, (short) 0x1019);
        TAG_34_4132 = new DicomTag((short) 0x0022, (short) 0x1024);
        TAG_34_4133 = new DicomTag((short) 0x0022, (short) 0x1025);
        TAG_34_4136 = new DicomTag((short) 0x0022, (short) 0x1028);
        TAG_34_4137 = new DicomTag((short) 0x0022, (short) 0x1029);
        TAG_34_4147 = new DicomTag((short) 0x0022, (short) 0x1033);
        TAG_34_4149 = new DicomTag((short) 0x0022, (short) 0x1035);
        TAG_34_4151 = new DicomTag((short) 0x0022, (short) 0x1037);
        TAG_34_4153 = new DicomTag((short) 0x0022, (short) 0x1039);
        TAG_34_4160 = new DicomTag((short) 0x0022, (short) 0x1040);
        TAG_34_4164 = new DicomTag((short) 0x0022, (short) 0x1044);
        TAG_34_4176 = new DicomTag((short) 0x0022, (short) 0x1050);
        TAG_34_4179 = new DicomTag((short) 0x0022, (short) 0x1053);
        TAG_34_4180 = new DicomTag((short) 0x0022, (short) 0x1054);
        TAG_34_4185 = new DicomTag((short) 0x0022, (short) 0x1059);
        TAG_34_4197 = new DicomTag((short) 0x0022, (short) 0x1065);
        TAG_34_4198 = new DicomTag((short) 0x0022, (short) 0x1066);
        TAG_34_4240 = new DicomTag((short) 0x0022, (short) 0x1090);
        TAG_34_4242 = new DicomTag((short) 0x0022, (short) 0x1092);
        TAG_34_4243 = new DicomTag((short) 0x0022, (short) 0x1093);
        TAG_34_4244 = new DicomTag((short) 0x0022, (short) 0x1094);
        TAG_34_4246 = new DicomTag((short) 0x0022, (short) 0x1096);
        TAG_34_4352 = new DicomTag((short) 0x0022, (short) 0x1100);
        TAG_34_4353 = new DicomTag((short) 0x0022, (short) 0x1101);
        TAG_34_4355 = new DicomTag((short) 0x0022, (short) 0x1103);
        TAG_34_4385 = new DicomTag((short) 0x0022, (short) 0x1121);
        TAG_34_4386 = new DicomTag((short) 0x0022, (short) 0x1122);
        TAG_34_4389 = new DicomTag((short) 0x0022, (short) 0x1125);
        TAG_34_4400 = new DicomTag((short) 0x0022, (short) 0x1130);
        TAG_34_4401 = new DicomTag((short) 0x0022, (short) 0x1131);
        TAG_34_4402 = new DicomTag((short) 0x0022, (short) 0x1132);
        TAG_34_4403 = new DicomTag((short) 0x0022, (short) 0x1133);
        TAG_34_4405 = new DicomTag((short) 0x0022, (short) 0x1135);
        TAG_34_4416 = new DicomTag((short) 0x0022, (short) 0x1140);
        TAG_34_4432 = new DicomTag((short) 0x0022, (short) 0x1150);
        TAG_34_4435 = new DicomTag((short) 0x0022, (short) 0x1153);
        TAG_34_4437 = new DicomTag((short) 0x0022, (short) 0x1155);
        TAG_34_4441 = new DicomTag((short) 0x0022, (short) 0x1159);
        TAG_34_4624 = new DicomTag((short) 0x0022, (short) 0x1210);
        TAG_34_4625 = new DicomTag((short) 0x0022, (short) 0x1211);
        TAG_34_4626 = new DicomTag((short) 0x0022, (short) 0x1212);
        TAG_34_4640 = new DicomTag((short) 0x0022, (short) 0x1220);
        TAG_34_4645 = new DicomTag((short) 0x0022, (short) 0x1225);
        TAG_34_4656 = new DicomTag((short) 0x0022, (short) 0x1230);
        TAG_34_4688 = new DicomTag((short) 0x0022, (short) 0x1250);
        TAG_34_4693 = new DicomTag((short) 0x0022, (short) 0x1255);
        TAG_34_4695 = new DicomTag((short) 0x0022, (short) 0x1257);
        TAG_34_4704 = new DicomTag((short) 0x0022, (short) 0x1260);
        TAG_34_4706 = new DicomTag((short) 0x0022, (short) 0x1262);
        TAG_34_4723 = new DicomTag((short) 0x0022, (short) 0x1273);
        TAG_34_4864 = new DicomTag((short) 0x0022, (short) 0x1300);
        TAG_34_4880 = new DicomTag((short) 0x0022, (short) 0x1310);
        TAG_34_4912 = new DicomTag((short) 0x0022, (short) 0x1330);
        // The group 0x0028 assignments start here. 0x0002 is 2, so this field is TAG_40_2.
        TAG_40_2 = new DicomTag((short) 0x0028, (short) 0x0002);
        TAG_40_3 = new DicomTag((short) 0x0028, (short) 0x0003);
        TAG_40_4 = new DicomTag((short) 0x0028, (short) 0x0004);
        TAG_40_5 = new DicomTag((short) 0x0028, (short) 0x0005);
        TAG_40_6 = new DicomTag((short) 0x0028, (short) 0x0006);
        TAG_40_8 = new DicomTag((short) 0x0028, (short) 0x0008);
        TAG_40_9 = new DicomTag((short) 0x0028, (short) 0x0009);
        TAG_40_10 = new DicomTag((short) 0x0028, (short) 0x000A);
        TAG_40_16 = new DicomTag((short) 0x0028, (short) 0x0010);
        TAG_40_17 = new DicomTag((short) 0x0028, (short) 0x0011);
        TAG_40_18 = new DicomTag((short) 0x0028, (short) 0x0012);
        TAG_40_20 = new DicomTag((short) 0x0028, (short) 0x0014);
        TAG_40_48 = new DicomTag((short) 0x0028, (short) 0x0030);
        TAG_40_49 = new DicomTag((short) 0x0028, (short) 0x0031);
        TAG_40_50 = new DicomTag((short) 0x0028, (short) 0x0032);
        TAG_40_52 = new DicomTag((short) 0x0028, (short) 0x0034);
        TAG_40_64 = new DicomTag((short) 0x0028, (short) 0x0040);
        TAG_40_80 = new DicomTag((short) 0x0028, (short) 0x0050);
        TAG_40_81 = new DicomTag((short) 0x0028, (short) 0x0051);
        TAG_40_95 = new DicomTag((short) 0x0028, (short) 0x005F);
        TAG_40_96 = new DicomTag((short) 0x0028, (short) 0x0060);
        TAG_40_97 = new DicomTag((short) 0x0028, (short) 0x0061);
        TAG_40_98 = new DicomTag((short) 0x0028, (short) 0x0062);
        TAG_40_99 = new DicomTag((short) 0x0028, (short) 0x0063);
        TAG_40_101 = new DicomTag((short) 0x0028, (short) 0x0065);
        TAG_40_102 = new DicomTag((short) 0x0028, (short) 0x0066);
        TAG_40_104 = new DicomTag((short) 0x0028, (short) 0x0068);
        TAG_40_105 = new DicomTag((short) 0x0028, (short) 0x0069);
        TAG_40_112 = new DicomTag((short) 0x0028, (short) 0x0070);
        TAG_40_113 = new DicomTag((short) 0x0028, (short) 0x0071);
        TAG_40_128 = new DicomTag((short) 0x0028, (short) 0x0080);
        TAG_40_129 = new DicomTag((short) 0x0028, (short) 0x0081);
        TAG_40_130 = new DicomTag((short) 0x0028, (short) 0x0082);
        TAG_40_144 = new DicomTag((short) 0x0028, (short) 0x0090);
        TAG_40_145 = new DicomTag((short) 0x0028, (short) 0x0091);
        TAG_40_146 = new DicomTag((short) 0x0028, (short) 0x0092);
        TAG_40_147 = new DicomTag((short) 0x0028, (short) 0x0093);
        TAG_40_148 = new DicomTag((short) 0x0028, (short) 0x0094);
        TAG_40_256 = new DicomTag((short) 0x0028, (short) 0x0100);
        TAG_40_257 = new DicomTag((short) 0x0028, (short) 0x0101);
        TAG_40_258 = new DicomTag((short) 0x0028, (short) 0x0102);
        TAG_40_259 = new DicomTag((short) 0x0028, (short) 0x0103);
        TAG_40_260 = new DicomTag((short) 0x0028, (short) 0x0104);
        TAG_40_261 = new DicomTag((short) 0x0028, (short) 0x0105);
        TAG_40_262 = new DicomTag((short) 0x0028, (short) 0x0106);
        TAG_40_263 = new DicomTag((short) 0x0028, (short) 0x0107);
        TAG_40_264 = new DicomTag((short) 0x0028, (short) 0x0108);
        TAG_40_265 = new DicomTag((short) 0x0028, (short) 0x0109);
        TAG_40_272 = new DicomTag((short) 0x0028, (short) 0x0110);
        TAG_40_273 = new DicomTag((short) 0x0028, (short) 0x0111);
        TAG_40_288 = new DicomTag((short) 0x0028, (short) 0x0120);
        TAG_40_289 = new DicomTag((short) 0x0028, (short) 0x0121);
        TAG_40_512 = new DicomTag((short) 0x0028, (short) 0x0200);
        TAG_40_768 = new DicomTag((short) 0x0028, (short) 0x0300);
        TAG_40_769 = new DicomTag((short) 0x0028, (short) 0x0301);
        TAG_40_770 = new DicomTag((short) 0x0028, (short) 0x0302);
        TAG_40_771 = new DicomTag((short) 0x0028, (short) 0x0303);
        TAG_40_1024 = new DicomTag((short) 0x0028, (short) 0x0400);
        TAG_40_1025 = new DicomTag((short) 0x0028, (short) 0x0401);
        TAG_40_1026 = new DicomTag((short) 0x0028, (short) 0x0402);
        TAG_40_1027 = new DicomTag((short) 0x0028, (short) 0x0403);
        TAG_40_1028 = new DicomTag((short) 0x0028, (short) 0x0404);
        // 0x0A02 is 2560 + 2 = 2562, which matches the field name TAG_40_2562.
        TAG_40_2562 = new DicomTag((short) 0x0028, (short) 0x0A02);
        TAG_40_2564 = new DicomTag((short) 0x0028, (short) 0x0A04);
        TAG_40_4160 = new DicomTag((short) 0x0028, (short) 0x1040);
        TAG_40_4161 = new DicomTag((short) 0x0028, (short) 0x1041);
        TAG_40_4176 = new DicomTag((short) 0x0028, (short) 0x1050);
        TAG_40_4177 = new DicomTag((short) 0x0028, (short) 0x1051);
        TAG_40_4178 = new DicomTag((short) 0x0028, (short) 0x1052);
        TAG_40_4179 = new DicomTag((short) 0x0028, (short) 0x1053);
        TAG_40_4180 = new DicomTag((short) 0x0028, (short) 0x1054);
        TAG_40_4181 = new DicomTag((short) 0x0028, (short) 0x1055);
        TAG_40_4182 = new DicomTag((short) 0x0028, (short) 0x1056);
        TAG_40_4224 = new DicomTag((short) 0x0028, (short) 0x1080);
        TAG_40_4240 = new DicomTag((short) 0x0028, (short) 0x1090);
        TAG_40_4352 = new DicomTag((short) 0x0028, (short) 0x1100);
        TAG_40_4353 = new DicomTag((short) 0x0028, (short) 0x1101);
        TAG_40_4354 = new DicomTag((short) 0x0028, (short) 0x1102);
        TAG_40_4355 = new DicomTag((short) 0x0028, (short) 0x1103);
        TAG_40_4356 = new DicomTag((short) 0x0028, (short) 0x1104);
        TAG_40_4608 = new DicomTag((short) 0x0028, (short) 0x1200);
        TAG_40_4609 = new DicomTag((short) 0x0028, (short) 0x1201);
        TAG_40_4610 = new DicomTag((short) 0x0028, (short) 0x1202);
        TAG_40_4611 = new DicomTag((short) 0x0028, (short) 0x1203);
        TAG_40_4612 = new DicomTag((short) 0x0028, (short) 0x1204);
        TAG_40_4641 = new DicomTag((short) 0x0028, (short) 0x1221);
        TAG_40_4642 = new DicomTag((short) 0x0028, (short) 0x1222);
        TAG_40_4643 = new DicomTag((short) 0x0028, (short) 0x1223);
        TAG_40_4864 = new DicomTag((short) 0x0028, (short) 0x1300);
        TAG_40_4944 = new DicomTag((short) 0x0028, (short) 0x1350);
        TAG_40_4945 = new DicomTag((short) 0x0028, (short) 0x1351);
        TAG_40_4946 = new DicomTag((short) 0x0028, (short) 0x1352);
        // 0x135A is 4864 + 90 = 4954. Hex digits A to F in the element still map to a plain
        // decimal in the name.
        TAG_40_4954 = new DicomTag((short) 0x0028, (short) 0x135A);
        TAG_40_5121 = new DicomTag((short) 0x0028, (short) 0x1401);
        TAG_40_5122 = new DicomTag((short) 0x0028, (short) 0x1402);
        TAG_40_5123 = new DicomTag((short) 0x0028, (short) 0x1403);
        TAG_40_5124 = new DicomTag((short) 0x0028, (short) 0x1404);
        TAG_40_5125 = new DicomTag((short) 0x0028, (short) 0x1405);
        TAG_40_5126 = new DicomTag((short) 0x0028, (short) 0x1406);
        TAG_40_5127 = new DicomTag((short) 0x0028, (short) 0x1407);
        TAG_40_5128 = new DicomTag((short) 0x0028, (short) 0x1408);
        TAG_40_5131 = new DicomTag((short) 0x0028, (short) 0x140B);
        TAG_40_5132 = new DicomTag((short) 0x0028, (short) 0x140C);
        TAG_40_5133 = new DicomTag((short) 0x0028, (short) 0x140D);
        TAG_40_5134 = new DicomTag((short) 0x0028, (short) 0x140E);
        TAG_40_5135 = new DicomTag((short) 0x0028, (short) 0x140F);
        TAG_40_5136 = new DicomTag((short) 0x0028, (short) 0x1410);
        TAG_40_8192 = new DicomTag((short) 0x0028, (short) 0x2000);
        TAG_40_8464 = new DicomTag((short) 0x0028, (short) 0x2110);
        TAG_40_8466 = new DicomTag((short) 0x0028, (short) 0x2112);
        TAG_40_8468 = new DicomTag((short) 0x0028, (short) 0x2114);
        TAG_40_12288 = new DicomTag((short) 0x0028, (short) 0x3000);
        TAG_40_12290 = new DicomTag((short) 0x0028, (short) 0x3002);
        TAG_40_12291 = new DicomTag((short) 0x0028, (short) 0x3003);
        TAG_40_12292 = new DicomTag((short) 0x0028, (short) 0x3004);
        TAG_40_12294 = new DicomTag((short) 0x0028, (short) 0x3006);
        TAG_40_12304 = new DicomTag((short) 0x0028, (short) 0x3010);
        TAG_40_12560 = new DicomTag((short) 0x0028, (short) 0x3110);
        TAG_40_16384 = new DicomTag((short) 0x0028, (short) 0x4000);
        TAG_40_20480 = new DicomTag((short) 0x0028, (short) 0x5000);
        // 0x6010 is 24576 + 16 = 24592. Elements up to 0x7FFF keep their positive value through
        // the short cast.
        TAG_40_24592 = new DicomTag((short) 0x0028, (short) 0x6010);
        TAG_40_24608 = new DicomTag((short) 0x0028, (short) 0x6020);
        TAG_40_24610 = new DicomTag((short) 0x0028, (short) 0x6022);
        TAG_40_24611 = new DicomTag((short) 0x0028, (short) 0x6023);
        TAG_40_24624 = new DicomTag((short) 0x0028, (short) 0x6030);
        TAG_40_24640 = new DicomTag((short) 0x0028, (short) 0x6040);
        TAG_40_24832 = new DicomTag((short) 0x0028, (short) 0x6100);
        TAG_40_24833 = new DicomTag((short) 0x0028, (short) 0x6101);
        TAG_40_24834 = new DicomTag((short) 0x0028, (short) 0x6102);
        TAG_40_24848 = new DicomTag((short) 0x0028, (short) 0x6110);
        TAG_40_24850 = new DicomTag((short) 0x0028, (short) 0x6112);
        TAG_40_24852 = new DicomTag((short) 0x0028, (short) 0x6114);
        TAG_40_24864 = new DicomTag((short) 0x0028, (short) 0x6120);
        TAG_40_24976 = new DicomTag((short) 0x0028, (short) 0x6190);
        // 0x7FE0 is 32768 - 32 = 32736, which is still positive as a short. This is the last
        // assignment in the group before the sign changes.
        TAG_40_32736 = new DicomTag((short) 0x0028, (short) 0x7FE0);
        // From this line the element literals exceed 0x7FFF, so the short cast wraps them to
        // negative values, and the field names record the wrapped value. 0x9001 is 36865, and
        // 36865 - 65536 = -28671, giving TAG_40_NEG28671. A comparison or sort on the signed short
        // would put these elements before every positive element of the same group, while the hex
        // literals place them after.
        TAG_40_NEG28671 = new DicomTag((short) 0x0028, (short) 0x9001);
        TAG_40_NEG28670 = new DicomTag((short) 0x0028, (short) 0x9002);
        TAG_40_NEG28669 = new DicomTag((short) 0x0028, (short) 0x9003);
        // 0x9099 is 36864 + 153 = 37017. Subtracting 65536 gives -28519, which is the number in
        // TAG_40_NEG28519.
        TAG_40_NEG28519 = new DicomTag((short) 0x0028, (short) 0x9099);
        TAG_40_NEG28408 = new DicomTag((short) 0x0028, (short) 0x9108);
        TAG_40_NEG28400 = new DicomTag((short) 0x0028, (short) 0x9110);
        TAG_40_NEG28366 = new DicomTag((short) 0x0028, (short) 0x9132);
        TAG_40_NEG28347 = new DicomTag((short) 0x0028, (short) 0x9145);
        TAG_40_NEG28107 = new DicomTag((short) 0x0028, (short) 0x9235);
        // 0x9411 is 37905. Subtracting 65536 gives -27631, so the name is TAG_40_NEG27631.
        TAG_40_NEG27631 = new DicomTag((short) 0x0028, (short) 0x9411);
        TAG_40_NEG27627 = new DicomTag((short) 0x0028, (short) 0x9415);
        TAG_40_NEG27626 = new DicomTag((short) 0x0028, (short) 0x9416);
        TAG_40_NEG27614 = new DicomTag((short) 0x0028, (short) 0x9422);
        TAG_40_NEG27581 = new DicomTag((short) 0x0028, (short) 0x9443);
        TAG_40_NEG27580 = new DicomTag((short) 0x0028, (short) 0x9444);
        TAG_40_NEG27579 = new DicomTag((short) 0x0028, (short) 0x9445);
        TAG_40_NEG27578 = new DicomTag((short) 0x0028, (short) 0x9446);
        TAG_40_NEG27564 = new DicomTag((short) 0x0028, (short) 0x9454);
        TAG_40_NEG27532 = new DicomTag((short) 0x0028, (short) 0x9474);
        TAG_40_NEG27528 = new DicomTag((short) 0x0028, (short) 0x9478);
        // 0x9501 is 38145. Subtracting 65536 gives -27391, the value in TAG_40_NEG27391.
        TAG_40_NEG27391 = new DicomTag((short) 0x0028, (short) 0x9501);
        TAG_40_NEG27390 = new DicomTag((short) 0x0028, (short) 0x9502);
        TAG_40_NEG27389 = new DicomTag((short) 0x0028, (short) 0x9503);
        TAG_40_NEG27387 = new DicomTag((short) 0x0028, (short) 0x9505);
        TAG_40_NEG27386 = new DicomTag((short) 0x0028, (short) 0x9506);
        TAG_40_NEG27385 = new DicomTag((short) 0x0028, (short) 0x9507);
        TAG_40_NEG27360 = new DicomTag((short) 0x0028, (short) 0x9520);
        // 0x9537 is 38199. Subtracting 65536 gives -27337. This is the last element of group
        // 0x0028 here, and the highest element value in the whole list.
        TAG_40_NEG27337 = new DicomTag((short) 0x0028, (short) 0x9537);
        // The group 0x0032 assignments start here. 0x0032 is 50, and every element in this group
        // stays below 0x8000, so none of its names are negative.
        TAG_50_10 = new DicomTag((short) 0x0032, (short) 0x000A);
        TAG_50_12 = new DicomTag((short) 0x0032, (short) 0x000C);
        TAG_50_18 = new DicomTag((short) 0x0032, (short) 0x0012);
        TAG_50_50 = new DicomTag((short) 0x0032, (short) 0x0032);
        TAG_50_51 = new DicomTag((short) 0x0032, (short) 0x0033);
        TAG_50_52 = new DicomTag((short) 0x0032, (short) 0x0034);
        TAG_50_53 = new DicomTag((short) 0x0032, (short) 0x0035);
        // 0x1000 is 4096, so this field is TAG_50_4096. Its neighbor 0x1001 becomes TAG_50_4097.
        TAG_50_4096 = new DicomTag((short) 0x0032, (short) 0x1000);
        TAG_50_4097 = new DicomTag((short) 0x0032, (short) 0x1001);
        TAG_50_4112 = new DicomTag((short) 0x0032, (short) 0x1010);
        TAG_50_4113 = new DicomTag((short) 0x0032, (short) 0x1011);
        TAG_50_4128 = new DicomTag((short) 0x0032, (short) 0x1020);
        TAG_50_4129 = new DicomTag((short) 0x0032, (short) 0x1021);
        TAG_50_4144 = new DicomTag((short) 0x0032, (short) 0x1030);
        TAG_50_4146 = new DicomTag((short) 0x0032, (short) 0x1032);
        TAG_50_4147 = new DicomTag((short) 0x0032, (short) 0x1033);
        TAG_50_4148 = new DicomTag((short) 0x0032, (short) 0x1034);
        TAG_50_4160 = new DicomTag((short) 0x0032, (short) 0x1040);
        TAG_50_4161 = new DicomTag((short) 0x0032, (short) 0x1041);
        TAG_50_4176 = new DicomTag((short) 0x0032, (short) 0x1050);
        TAG_50_4177 = new DicomTag((short) 0x0032, (short) 0x1051);
        TAG_50_4181 = new DicomTag((short) 0x0032, (short) 0x1055);
        TAG_50_4192 = new DicomTag((short) 0x0032, (short) 0x1060);
        TAG_50_4196 = new DicomTag((short) 0x0032, (short) 0x1064);
        TAG_50_4208 = new DicomTag((short) 0x0032, (short) 0x1070);
        // 0x4000 is 16384, the largest element used in group 0x0032.
        TAG_50_16384 = new DicomTag((short) 0x0032, (short) 0x4000);
        // The group 0x0038 assignments start here. 0x0038 is 56, and all of its elements are
        // positive as shorts.
        TAG_56_4 = new DicomTag((short) 0x0038, (short) 0x0004);
        TAG_56_8 = new DicomTag((short) 0x0038, (short) 0x0008);
        TAG_56_16 = new DicomTag((short) 0x0038, (short) 0x0010);
        TAG_56_17 = new DicomTag((short) 0x0038, (short) 0x0011);
        TAG_56_20 = new DicomTag((short) 0x0038, (short) 0x0014);
        TAG_56_22 = new DicomTag((short) 0x0038, (short) 0x0016);
        // 0x001A is 26, so this field is TAG_56_26.
        TAG_56_26 = new DicomTag((short) 0x0038, (short) 0x001A);
        TAG_56_27 = new DicomTag((short) 0x0038, (short) 0x001B);
        TAG_56_28 = new DicomTag((short) 0x0038, (short) 0x001C);
        TAG_56_29 = new DicomTag((short) 0x0038, (short) 0x001D);
        TAG_56_30 = new DicomTag((short) 0x0038, (short) 0x001E);
        TAG_56_32 = new DicomTag((short) 0x0038, (short) 0x0020);
        TAG_56_33 = new DicomTag((short) 0x0038, (short) 0x0021);
        TAG_56_48 = new DicomTag((short) 0x0038, (short) 0x0030);
        TAG_56_50 = new DicomTag((short) 0x0038, (short) 0x0032);
        TAG_56_64 = new DicomTag((short) 0x0038, (short) 0x0040);
        TAG_56_68 = new DicomTag((short) 0x0038, (short) 0x0044);
        TAG_56_80 = new DicomTag((short) 0x0038, (short) 0x0050);
        TAG_56_96 = new DicomTag((short) 0x0038, (short) 0x0060);
        TAG_56_98 = new DicomTag((short) 0x0038, (short) 0x0062);
        TAG_56_100 = new DicomTag((short) 0x0038, (short) 0x0064);
        TAG_56_256 = new DicomTag((short) 0x0038, (short) 0x0100);
        TAG_56_768 = new DicomTag((short) 0x0038, (short) 0x0300);
        TAG_56_1024 = new DicomTag((short) 0x0038, (short) 0x0400);
        TAG_56_1280 = new DicomTag((short) 0x0038, (short) 0x0500);
        TAG_56_1282 = new DicomTag((short) 0x0038, (short) 0x0502);
        TAG_56_16384 = new DicomTag((short) 0x0038, (short) 0x4000);
        // The group 0x003A assignments start here. 0x003A is 58, so element 0x0004 gives TAG_58_4.
        TAG_58_4 = new DicomTag((short) 0x003A, (short) 0x0004);
        TAG_58_5 = new DicomTag((short) 0x003A, (short) 0x0005);
        TAG_58_16 = new DicomTag((short) 0x003A, (short) 0x0010);
        TAG_58_26 = new DicomTag((short) 0x003A, (short) 0x001A);
        TAG_58_32 = new DicomTag((short) 0x003A, (short) 0x0020);
        // 0x0200 is 512. The elements from here on run 512, 514, 515 and so on, following the hex
        // literals one for one.
        TAG_58_512 = new DicomTag((short) 0x003A, (short) 0x0200);
        TAG_58_514 = new DicomTag((short) 0x003A, (short) 0x0202);
        TAG_58_515 = new DicomTag((short) 0x003A, (short) 0x0203);
        TAG_58_517 = new DicomTag((short) 0x003A, (short) 0x0205);
        TAG_58_520 = new DicomTag((short) 0x003A, (short) 0x0208);
        TAG_58_521 = new DicomTag((short) 0x003A, (short) 0x0209);
        TAG_58_522 = new DicomTag((short) 0x003A, (short) 0x020A);
        TAG_58_524 = new DicomTag((short) 0x003A, (short) 0x020C);
        TAG_58_528 = new DicomTag((short) 0x003A, (short) 0x0210);
        TAG_58_529 = new DicomTag((short) 0x003A, (short) 0x0211);
        TAG_58_530 = new DicomTag((short) 0x003A, (short) 0x0212);
        TAG_58_531 = new DicomTag((short) 0x003A, (short) 0x0213);
        TAG_58_532 = new DicomTag((short) 0x003A, (short) 0x0214);
        TAG_58_533 = new DicomTag((short) 0x003A, (short) 0x0215);
        TAG_58_536 = new DicomTag((short) 0x003A, (short) 0x0218);
        TAG_58_538 = new DicomTag((short) 0x003A, (short) 0x021A);
        TAG_58_544 = new DicomTag((short) 0x003A, (short) 0x0220);
        TAG_58_545 = new DicomTag((short) 0x003A, (short) 0x0221);
        TAG_58_546 = new DicomTag((short) 0x003A, (short) 0x0222);
        TAG_58_547 = new DicomTag((short) 0x003A, (short) 0x0223);
        TAG_58_560 = new DicomTag((short) 0x003A, (short) 0x0230);
        TAG_58_561 = new DicomTag((short) 0x003A, (short) 0x0231);
        TAG_58_576 = new DicomTag((short) 0x003A, (short) 0x0240);
        TAG_58_577 = new DicomTag((short) 0x003A, (short) 0x0241);
        TAG_58_578 = new DicomTag((short) 0x003A, (short) 0x0242);
        TAG_58_580 = new DicomTag((short) 0x003A, (short) 0x0244);
        TAG_58_581 = new DicomTag((short) 0x003A, (short) 0x0245);
        TAG_58_582 = new DicomTag((short) 0x003A, (short) 0x0246);
        TAG_58_583 = new DicomTag((short) 0x003A, (short) 0x0247);
        TAG_58_584 = new DicomTag((short) 0x003A, (short) 0x0248);
        // 0x0300 is 768, which is the first of the last three group 0x003A entries.
        TAG_58_768 = new DicomTag((short) 0x003A, (short) 0x0300);
        TAG_58_769 = new DicomTag((short) 0x003A, (short) 0x0301);
        TAG_58_770 = new DicomTag((short) 0x003A, (short) 0x0302);
        // The group 0x0040 assignments start here. 0x0040 is 64, so element 0x0001 gives TAG_64_1.
        TAG_64_1 = new DicomTag((short) 0x0040, (short) 0x0001);
        TAG_64_2 = new DicomTag((short) 0x0040, (short) 0x0002);
        TAG_64_3 = new DicomTag((short) 0x0040, (short) 0x0003);
        TAG_64_4 = new DicomTag((short) 0x0040, (short) 0x0004);
        TAG_64_5 = new DicomTag((short) 0x0040, (short) 0x0005);
        TAG_64_6 = new DicomTag((short) 0x0040, (short) 0x0006);
        TAG_64_7 = new DicomTag((short) 0x0040, (short) 0x0007);
        TAG_64_8 = new DicomTag((short) 0x0040, (short) 0x0008);
        TAG_64_9 = new DicomTag((short) 0x0040, (short) 0x0009);
        TAG_64_10 = new DicomTag((short) 0x0040, (short) 0x000A);
        TAG_64_11 = new DicomTag((short) 0x0040, (short) 0x000B);
        TAG_64_16 = new DicomTag((short) 0x0040, (short) 0x0010);
        TAG_64_17 = new DicomTag((short) 0x0040, (short) 0x0011);
        TAG_64_18 = new DicomTag((short) 0x0040, (short) 0x0012);
        TAG_64_32 = new DicomTag((short) 0x0040, (short) 0x0020);
        TAG_64_38 = new DicomTag((short) 0x0040, (short) 0x0026);
        TAG_64_39 = new DicomTag((short) 0x0040, (short) 0x0027);
        TAG_64_49 = new DicomTag((short) 0x0040, (short) 0x0031);
        TAG_64_50 = new DicomTag((short) 0x0040, (short) 0x0032);
        TAG_64_51 = new DicomTag((short) 0x0040, (short) 0x0033);
        TAG_64_53 = new DicomTag((short) 0x0040, (short) 0x0035);
        TAG_64_54 = new DicomTag((short) 0x0040, (short) 0x0036);
        TAG_64_57 = new DicomTag((short) 0x0040, (short) 0x0039);
        TAG_64_58 = new DicomTag((short) 0x0040, (short) 0x003A);
        TAG_64_256 = new DicomTag((short) 0x0040, (short) 0x0100);
        // 0x0220 is 544, which matches the field name TAG_64_544.
        TAG_64_544 = new DicomTag((short) 0x0040, (short) 0x0220);
        TAG_64_577 = new DicomTag((short) 0x0040, (short) 0x0241);
        TAG_64_578 = new DicomTag((short) 0x0040, (short) 0x0242);
        TAG_64_579 = new DicomTag((short) 0x0040, (short) 0x0243);
        TAG_64_580 = new DicomTag((short) 0x0040, (short) 0x0244);
        TAG_64_581 = new DicomTag((short) 0x0040, (short) 0x0245);
        TAG_64_592 = new DicomTag((short) 0x0040, (short) 0x0250);
        TAG_64_593 = new DicomTag((short) 0x0040, (short) 0x0251);
        TAG_64_594 = new DicomTag((short) 0x0040, (short) 0x0252);
        TAG_64_595 = new DicomTag((short) 0x0040, (short) 0x0253);
        TAG_64_596 = new DicomTag((short) 0x0040, (short) 0x0254);
        TAG_64_597 = new DicomTag((short) 0x0040, (short) 0x0255);
        TAG_64_608 = new DicomTag((short) 0x0040, (short) 0x0260);
        TAG_64_609 = new DicomTag((short) 0x0040, (short) 0x0261);
        TAG_64_624 = new DicomTag((short) 0x0040, (short) 0x0270);
        TAG_64_629 = new DicomTag((short) 0x0040, (short) 0x0275);
        // 0x0280 is 640. This is the last constant assigned, and the order of the groups in this
        // block is 0x0004, 0x0022, 0x0028, 0x0032, 0x0038, 0x003A and then 0x0040.
        TAG_64_640 = new DicomTag((short) 0x0040, (short) 0x0280);
    }
}
