package com.velsavia.dicom;

/**
 * A Class representing a DICOM Attribute Tag.
 *
 */
public class DicomTag implements Comparable
{
   /* A DICOM attribute in group 0x0004 */
   public final static DicomTag Tag4_5392 = new DicomTag((short)0x0004, (short)0x1510);

   /* DICOM attributes at tag12296_* */
   public final static DicomTag Tag_12296_71 = new DicomTag((short)0x3008, (short)0x0047);
   /**
    * Each name carries the group and element in decimal, so the tag can be read from the name. For
    * this line, 0x3008 is 3*4096 + 8 = 12296 and 0x0048 is 4*16 + 8 = 72, hence Tag_12296_72. A
    * new constant must use the same conversion, or its name will point at a different element than
    * the one it holds.
    */
   public final static DicomTag Tag_12296_72 = new DicomTag((short)0x3008, (short)0x0048);
   /**
    * The explicit (short) casts are needed because a hex literal is an int, and Java does not
    * narrow an int argument implicitly in a constructor call. Without the cast, the call would
    * need an int constructor or would fail to compile. Every group and element value in this class
    * is below 0x8000, so each cast keeps the value unchanged and non-negative.
    */
   public final static DicomTag Tag_12296_80 = new DicomTag((short)0x3008, (short)0x0050);
   public final static DicomTag Tag_12296_82 = new DicomTag((short)0x3008, (short)0x0052);
   public final static DicomTag Tag_12296_84 = new DicomTag((short)0x3008, (short)0x0054);
   public final static DicomTag Tag_12296_86 = new DicomTag((short)0x3008, (short)0x0056);
   /**
    * 0x005A is 5*16 + 10 = 90. Hex digits A to F count as 10 to 15 in the decimal suffix, and the
    * constant just before it (0x0056, 86) shows the gap between neighbours.
    */
   public final static DicomTag Tag_12296_90 = new DicomTag((short)0x3008, (short)0x005A);
   /**
    * 0x0060 is 6*16 = 96. Declared elements in this group are not contiguous, so the suffix jumps
    * from 90 to 96 with nothing for 0x005B to 0x005F.
    */
   public final static DicomTag Tag_12296_96 = new DicomTag((short)0x3008, (short)0x0060);
   public final static DicomTag Tag_12296_97 = new DicomTag((short)0x3008, (short)0x0061);
   public final static DicomTag Tag_12296_98 = new DicomTag((short)0x3008, (short)0x0062);
   public final static DicomTag Tag_12296_99 = new DicomTag((short)0x3008, (short)0x0063);
   public final static DicomTag Tag_12296_100 = new DicomTag((short)0x3008, (short)0x0064);
   public final static DicomTag Tag_12296_101 = new DicomTag((short)0x3008, (short)0x0065);
   public final static DicomTag Tag_12296_102 = new DicomTag((short)0x3008, (short)0x0066);
   public final static DicomTag Tag_12296_104 = new DicomTag((short)0x3008, (short)0x0068);
   public final static DicomTag Tag_12296_106 = new DicomTag((short)0x3008, (short)0x006A);
   public final static DicomTag Tag_12296_112 = new DicomTag((short)0x3008, (short)0x0070);
   public final static DicomTag Tag_12296_114 = new DicomTag((short)0x3008, (short)0x0072);
   public final static DicomTag Tag_12296_116 = new DicomTag((short)0x3008, (short)0x0074);
   public final static DicomTag Tag_12296_118 = new DicomTag((short)0x3008, (short)0x0076);
   public final static DicomTag Tag_12296_120 = new DicomTag((short)0x3008, (short)0x0078);
   public final static DicomTag Tag_12296_122 = new DicomTag((short)0x3008, (short)0x007A);
   public final static DicomTag Tag_12296_128 = new DicomTag((short)0x3008, (short)0x0080);
   public final static DicomTag Tag_12296_130 = new DicomTag((short)0x3008, (short)0x0082);
   public final static DicomTag Tag_12296_144 = new DicomTag((short)0x3008, (short)0x0090);
   public final static DicomTag Tag_12296_146 = new DicomTag((short)0x3008, (short)0x0092);
   public final static DicomTag Tag_12296_160 = new DicomTag((short)0x3008, (short)0x00A0);
   public final static DicomTag Tag_12296_176 = new DicomTag((short)0x3008, (short)0x00B0);
   public final static DicomTag Tag_12296_192 = new DicomTag((short)0x3008, (short)0x00C0);
   public final static DicomTag Tag_12296_208 = new DicomTag((short)0x3008, (short)0x00D0);
   public final static DicomTag Tag_12296_224 = new DicomTag((short)0x3008, (short)0x00E0);
   public final static DicomTag Tag_12296_240 = new DicomTag((short)0x3008, (short)0x00F0);
   public final static DicomTag Tag_12296_242 = new DicomTag((short)0x3008, (short)0x00F2);
   public final static DicomTag Tag_12296_244 = new DicomTag((short)0x3008, (short)0x00F4);
   public final static DicomTag Tag_12296_246 = new DicomTag((short)0x3008, (short)0x00F6);
   /**
    * 0x0100 is 1*256 = 256. This is the first element in this group above one byte, so suffixes
    * from here exceed 255 while the hex literal keeps four digits.
    */
   public final static DicomTag Tag_12296_256 = new DicomTag((short)0x3008, (short)0x0100);
   /**
    * 0x0105 is 1*256 + 5 = 261. Odd elements in this group are declared among the even ones in
    * ascending order, so the name always tracks the exact element.
    */
   public final static DicomTag Tag_12296_261 = new DicomTag((short)0x3008, (short)0x0105);
   public final static DicomTag Tag_12296_272 = new DicomTag((short)0x3008, (short)0x0110);
   public final static DicomTag Tag_12296_278 = new DicomTag((short)0x3008, (short)0x0116);
   public final static DicomTag Tag_12296_288 = new DicomTag((short)0x3008, (short)0x0120);
   public final static DicomTag Tag_12296_290 = new DicomTag((short)0x3008, (short)0x0122);
   public final static DicomTag Tag_12296_304 = new DicomTag((short)0x3008, (short)0x0130);
   public final static DicomTag Tag_12296_306 = new DicomTag((short)0x3008, (short)0x0132);
   public final static DicomTag Tag_12296_308 = new DicomTag((short)0x3008, (short)0x0134);
   public final static DicomTag Tag_12296_310 = new DicomTag((short)0x3008, (short)0x0136);
   public final static DicomTag Tag_12296_312 = new DicomTag((short)0x3008, (short)0x0138);
   public final static DicomTag Tag_12296_314 = new DicomTag((short)0x3008, (short)0x013A);
   public final static DicomTag Tag_12296_316 = new DicomTag((short)0x3008, (short)0x013C);
   /**
    * 0x0140 is 1*256 + 4*16 = 320. Reading the hex as decimal digits would wrongly give 140, which
    * is why the suffix never simply copies the literal.
    */
   public final static DicomTag Tag_12296_320 = new DicomTag((short)0x3008, (short)0x0140);
   public final static DicomTag Tag_12296_322 = new DicomTag((short)0x3008, (short)0x0142);
   public final static DicomTag Tag_12296_336 = new DicomTag((short)0x3008, (short)0x0150);
   public final static DicomTag Tag_12296_338 = new DicomTag((short)0x3008, (short)0x0152);
   public final static DicomTag Tag_12296_352 = new DicomTag((short)0x3008, (short)0x0160);
   public final static DicomTag Tag_12296_354 = new DicomTag((short)0x3008, (short)0x0162);
   public final static DicomTag Tag_12296_356 = new DicomTag((short)0x3008, (short)0x0164);
   public final static DicomTag Tag_12296_358 = new DicomTag((short)0x3008, (short)0x0166);
   public final static DicomTag Tag_12296_360 = new DicomTag((short)0x3008, (short)0x0168);
   /**
    * 0x0200 is 2*256 = 512. The suffix jumps from 360 (0x0168) to 512 because no element between
    * them is declared in this group.
    */
   public final static DicomTag Tag_12296_512 = new DicomTag((short)0x3008, (short)0x0200);
   public final static DicomTag Tag_12296_514 = new DicomTag((short)0x3008, (short)0x0202);
   public final static DicomTag Tag_12296_544 = new DicomTag((short)0x3008, (short)0x0220);
   /**
    * 0x0223 is 2*256 + 2*16 + 3 = 547. Odd elements keep their exact decimal value in the name, so
    * 547 and the following 548 (0x0224) are two distinct tags one element apart.
    */
   public final static DicomTag Tag_12296_547 = new DicomTag((short)0x3008, (short)0x0223);
   public final static DicomTag Tag_12296_548 = new DicomTag((short)0x3008, (short)0x0224);
   public final static DicomTag Tag_12296_560 = new DicomTag((short)0x3008, (short)0x0230);
   public final static DicomTag Tag_12296_576 = new DicomTag((short)0x3008, (short)0x0240);
   public final static DicomTag Tag_12296_592 = new DicomTag((short)0x3008, (short)0x0250);
   /**
    * 0x0251 is 2*256 + 5*16 + 1 = 593, one above the 592 (0x0250) declared just before it. Within
    * each group the suffixes rise with the element value, so keeping new entries in ascending
    * order keeps names and hex literals easy to match by eye.
    */
   public final static DicomTag Tag_12296_593 = new DicomTag((short)0x3008, (short)0x0251);

   /* DICOM attributes at tag12298_* */
   public final static DicomTag Tag_12298_2 = new DicomTag((short)0x300A, (short)0x02);
   /**
    * This group is 0x300A, which is 3*4096 + 10 = 12298, the middle part of each name below. The
    * short literal 0x02 has the same value as 0x0002. The two-digit hex spelling used in the first
    * part of this group changes no value, so this constant still names element 2, as its suffix
    * says.
    */
   public final static DicomTag Tag_12298_3 = new DicomTag((short)0x300A, (short)0x03);
   public final static DicomTag Tag_12298_4 = new DicomTag((short)0x300A, (short)0x04);
   public final static DicomTag Tag_12298_6 = new DicomTag((short)0x300A, (short)0x06);
   public final static DicomTag Tag_12298_7 = new DicomTag((short)0x300A, (short)0x07);
   public final static DicomTag Tag_12298_9 = new DicomTag((short)0x300A, (short)0x09);
   public final static DicomTag Tag_12298_10 = new DicomTag((short)0x300A, (short)0x0A);
   public final static DicomTag Tag_12298_11 = new DicomTag((short)0x300A, (short)0x0B);
   public final static DicomTag Tag_12298_12 = new DicomTag((short)0x300A, (short)0x0C);
   public final static DicomTag Tag_12298_14 = new DicomTag((short)0x300A, (short)0x0E);
   public final static DicomTag Tag_12298_16 = new DicomTag((short)0x300A, (short)0x10);
   public final static DicomTag Tag_12298_18 = new DicomTag((short)0x300A, (short)0x12);
   public final static DicomTag Tag_12298_19 = new DicomTag((short)0x300A, (short)0x13);
   public final static DicomTag Tag_12298_20 = new DicomTag((short)0x300A, (short)0x14);
   public final static DicomTag Tag_12298_21 = new DicomTag((short)0x300A, (short)0x15);
   public final static DicomTag Tag_12298_22 = new DicomTag((short)0x300A, (short)0x16);
   public final static DicomTag Tag_12298_24 = new DicomTag((short)0x300A, (short)0x18);
   /**
    * 0x1A is 1*16 + 10 = 26. Written with two digits, it is the same short as 0x001A.
    */
   public final static DicomTag Tag_12298_26 = new DicomTag((short)0x300A, (short)0x1A);
   public final static DicomTag Tag_12298_32 = new DicomTag((short)0x300A, (short)0x20);
   public final static DicomTag Tag_12298_33 = new DicomTag((short)0x300A, (short)0x21);
   public final static DicomTag Tag_12298_34 = new DicomTag((short)0x300A, (short)0x22);
   public final static DicomTag Tag_12298_35 = new DicomTag((short)0x300A, (short)0x23);
   public final static DicomTag Tag_12298_37 = new DicomTag((short)0x300A, (short)0x25);
   public final static DicomTag Tag_12298_38 = new DicomTag((short)0x300A, (short)0x26);
   public final static DicomTag Tag_12298_39 = new DicomTag((short)0x300A, (short)0x27);
   public final static DicomTag Tag_12298_40 = new DicomTag((short)0x300A, (short)0x28);
   public final static DicomTag Tag_12298_42 = new DicomTag((short)0x300A, (short)0x2A);
   public final static DicomTag Tag_12298_43 = new DicomTag((short)0x300A, (short)0x2B);
   public final static DicomTag Tag_12298_44 = new DicomTag((short)0x300A, (short)0x2C);
   public final static DicomTag Tag_12298_45 = new DicomTag((short)0x300A, (short)0x2D);
   /**
    * From here the element literals in this group use four hex digits, and 0x0040 is 4*16 = 64,
    * matching the suffix. Mixing the two spellings within one group has no effect on the resulting
    * short, so either form can be used when adding entries.
    */
   public final static DicomTag Tag_12298_64 = new DicomTag((short)0x300A, (short)0x0040);
   public final static DicomTag Tag_12298_66 = new DicomTag((short)0x300A, (short)0x0042);
   public final static DicomTag Tag_12298_67 = new DicomTag((short)0x300A, (short)0x0043);
   public final static DicomTag Tag_12298_68 = new DicomTag((short)0x300A, (short)0x0044);
   public final static DicomTag Tag_12298_70 = new DicomTag((short)0x300A, (short)0x0046);
   public final static DicomTag Tag_12298_72 = new DicomTag((short)0x300A, (short)0x0048);
   public final static DicomTag Tag_12298_74 = new DicomTag((short)0x300A, (short)0x004A);
   public final static DicomTag Tag_12298_75 = new DicomTag((short)0x300A, (short)0x004B);
   public final static DicomTag Tag_12298_76 = new DicomTag((short)0x300A, (short)0x004C);
   public final static DicomTag Tag_12298_78 = new DicomTag((short)0x300A, (short)0x004E);
   public final static DicomTag Tag_12298_79 = new DicomTag((short)0x300A, (short)0x004F);
   public final static DicomTag Tag_12298_80 = new DicomTag((short)0x300A, (short)0x0050);
   public final static DicomTag Tag_12298_81 = new DicomTag((short)0x300A, (short)0x0051);
   public final static DicomTag Tag_12298_82 = new DicomTag((short)0x300A, (short)0x0052);
   public final static DicomTag Tag_12298_83 = new DicomTag((short)0x300A, (short)0x0053);
   public final static DicomTag Tag_12298_85 = new DicomTag((short)0x300A, (short)0x0055);
   /**
    * 0x0070 is 7*16 = 112. The suffix jumps from 85 (0x0055) because the elements between them are
    * not declared in this group.
    */
   public final static DicomTag Tag_12298_112 = new DicomTag((short)0x300A, (short)0x0070);
   public final static DicomTag Tag_12298_113 = new DicomTag((short)0x300A, (short)0x0071);
   public final static DicomTag Tag_12298_114 = new DicomTag((short)0x300A, (short)0x0072);
   public final static DicomTag Tag_12298_120 = new DicomTag((short)0x300A, (short)0x0078);
   public final static DicomTag Tag_12298_121 = new DicomTag((short)0x300A, (short)0x0079);
   public final static DicomTag Tag_12298_122 = new DicomTag((short)0x300A, (short)0x007A);
   public final static DicomTag Tag_12298_123 = new DicomTag((short)0x300A, (short)0x007B);
   public final static DicomTag Tag_12298_128 = new DicomTag((short)0x300A, (short)0x0080);
   public final static DicomTag Tag_12298_130 = new DicomTag((short)0x300A, (short)0x0082);
   public final static DicomTag Tag_12298_132 = new DicomTag((short)0x300A, (short)0x0084);
   public final static DicomTag Tag_12298_134 = new DicomTag((short)0x300A, (short)0x0086);
   public final static DicomTag Tag_12298_136 = new DicomTag((short)0x300A, (short)0x0088);
   public final static DicomTag Tag_12298_137 = new DicomTag((short)0x300A, (short)0x0089);
   public final static DicomTag Tag_12298_138 = new DicomTag((short)0x300A, (short)0x008A);
   /**
    * 0x00A0 is 10*16 = 160. The jump from 138 (0x008A) reflects undeclared elements between them,
    * not a counting mistake.
    */
   public final static DicomTag Tag_12298_160 = new DicomTag((short)0x300A, (short)0x00A0);
   public final static DicomTag Tag_12298_162 = new DicomTag((short)0x300A, (short)0x00A2);
   public final static DicomTag Tag_12298_164 = new DicomTag((short)0x300A, (short)0x00A4);
   public final static DicomTag Tag_12298_176 = new DicomTag((short)0x300A, (short)0x00B0);
   public final static DicomTag Tag_12298_178 = new DicomTag((short)0x300A, (short)0x00B2);
   public final static DicomTag Tag_12298_179 = new DicomTag((short)0x300A, (short)0x00B3);
   public final static DicomTag Tag_12298_180 = new DicomTag((short)0x300A, (short)0x00B4);
   public final static DicomTag Tag_12298_182 = new DicomTag((short)0x300A, (short)0x00B6);
   public final static DicomTag Tag_12298_184 = new DicomTag((short)0x300A, (short)0x00B8);
   public final static DicomTag Tag_12298_186 = new DicomTag((short)0x300A, (short)0x00BA);
   public final static DicomTag Tag_12298_187 = new DicomTag((short)0x300A, (short)0x00BB);
   public final static DicomTag Tag_12298_188 = new DicomTag((short)0x300A, (short)0x00BC);
   public final static DicomTag Tag_12298_190 = new DicomTag((short)0x300A, (short)0x00BE);
   public final static DicomTag Tag_12298_192 = new DicomTag((short)0x300A, (short)0x00C0);
   public final static DicomTag Tag_12298_194 = new DicomTag((short)0x300A, (short)0x00C2);
   public final static DicomTag Tag_12298_195 = new DicomTag((short)0x300A, (short)0x00C3);
   public final static DicomTag Tag_12298_196 = new DicomTag((short)0x300A, (short)0x00C4);
   public final static DicomTag Tag_12298_198 = new DicomTag((short)0x300A, (short)0x00C6);
   public final static DicomTag Tag_12298_199 = new DicomTag((short)0x300A, (short)0x00C7);
   public final static DicomTag Tag_12298_200 = new DicomTag((short)0x300A, (short)0x00C8);
   public final static DicomTag Tag_12298_202 = new DicomTag((short)0x300A, (short)0x00CA);
   public final static DicomTag Tag_12298_204 = new DicomTag((short)0x300A, (short)0x00CC);
   public final static DicomTag Tag_12298_206 = new DicomTag((short)0x300A, (short)0x00CE);
   public final static DicomTag Tag_12298_208 = new DicomTag((short)0x300A, (short)0x00D0);
   public final static DicomTag Tag_12298_209 = new DicomTag((short)0x300A, (short)0x00D1);
   public final static DicomTag Tag_12298_210 = new DicomTag((short)0x300A, (short)0x00D2);
   public final static DicomTag Tag_12298_211 = new DicomTag((short)0x300A, (short)0x00D3);
   public final static DicomTag Tag_12298_212 = new DicomTag((short)0x300A, (short)0x00D4);
   public final static DicomTag Tag_12298_213 = new DicomTag((short)0x300A, (short)0x00D5);
   public final static DicomTag Tag_12298_214 = new DicomTag((short)0x300A, (short)0x00D6);
   public final static DicomTag Tag_12298_215 = new DicomTag((short)0x300A, (short)0x00D7);
   public final static DicomTag Tag_12298_216 = new DicomTag((short)0x300A, (short)0x00D8);
   public final static DicomTag Tag_12298_217 = new DicomTag((short)0x300A, (short)0x00D9);
   public final static DicomTag Tag_12298_218 = new DicomTag((short)0x300A, (short)0x00DA);
   public final static DicomTag Tag_12298_219 = new DicomTag((short)0x300A, (short)0x00DB);
   /**
    * 0x00DC is 13*16 + 12 = 220. The run from 0x00D0 to 0x00DD declares every element in sequence,
    * so the suffixes 208 to 221 have no gaps there.
    */
   public final static DicomTag Tag_12298_220 = new DicomTag((short)0x300A, (short)0x00DC);
   public final static DicomTag Tag_12298_221 = new DicomTag((short)0x300A, (short)0x00DD);
   public final static DicomTag Tag_12298_224 = new DicomTag((short)0x300A, (short)0x00E0);
   public final static DicomTag Tag_12298_225 = new DicomTag((short)0x300A, (short)0x00E1);
   public final static DicomTag Tag_12298_226 = new DicomTag((short)0x300A, (short)0x00E2);
   public final static DicomTag Tag_12298_227 = new DicomTag((short)0x300A, (short)0x00E3);
   public final static DicomTag Tag_12298_228 = new DicomTag((short)0x300A, (short)0x00E4);
   public final static DicomTag Tag_12298_229 = new DicomTag((short)0x300A, (short)0x00E5);
   public final static DicomTag Tag_12298_230 = new DicomTag((short)0x300A, (short)0x00E6);
   public final static DicomTag Tag_12298_231 = new DicomTag((short)0x300A, (short)0x00E7);
   public final static DicomTag Tag_12298_232 = new DicomTag((short)0x300A, (short)0x00E8);
   public final static DicomTag Tag_12298_233 = new DicomTag((short)0x300A, (short)0x00E9);
   public final static DicomTag Tag_12298_234 = new DicomTag((short)0x300A, (short)0x00EA);
   public final static DicomTag Tag_12298_235 = new DicomTag((short)0x300A, (short)0x00EB);
   public final static DicomTag Tag_12298_236 = new DicomTag((short)0x300A, (short)0x00EC);
   public final static DicomTag Tag_12298_237 = new DicomTag((short)0x300A, (short)0x00ED);
   public final static DicomTag Tag_12298_238 = new DicomTag((short)0x300A, (short)0x00EE);
   public final static DicomTag Tag_12298_240 = new DicomTag((short)0x300A, (short)0x00F0);
   public final static DicomTag Tag_12298_242 = new DicomTag((short)0x300A, (short)0x00F2);
   public final static DicomTag Tag_12298_243 = new DicomTag((short)0x300A, (short)0x00F3);
   public final static DicomTag Tag_12298_244 = new DicomTag((short)0x300A, (short)0x00F4);
   public final static DicomTag Tag_12298_245 = new DicomTag((short)0x300A, (short)0x00F5);
   public final static DicomTag Tag_12298_246 = new DicomTag((short)0x300A, (short)0x00F6);
   public final static DicomTag Tag_12298_247 = new DicomTag((short)0x300A, (short)0x00F7);
   public final static DicomTag Tag_12298_248 = new DicomTag((short)0x300A, (short)0x00F8);
   public final static DicomTag Tag_12298_249 = new DicomTag((short)0x300A, (short)0x00F9);
   public final static DicomTag Tag_12298_250 = new DicomTag((short)0x300A, (short)0x00FA);
   public final static DicomTag Tag_12298_251 = new DicomTag((short)0x300A, (short)0x00FB);
   public final static DicomTag Tag_12298_252 = new DicomTag((short)0x300A, (short)0x00FC);
   /**
    * 0x00FE is 15*16 + 14 = 254. No constant is declared for 0x00FF, so the next suffix jumps from
    * 254 to 256. A gap in the suffixes means a gap in the declared elements, not a misnumbered
    * name.
    */
   public final static DicomTag Tag_12298_254 = new DicomTag((short)0x300A, (short)0x00FE);
   /**
    * 0x0100 is 256, the first element in this group whose upper byte is non-zero. From here on,
    * the decimal suffix can no longer be read as the low byte alone. For example, 0x0102 is 1*256
    * + 2 = 258, not 2.
    */
   public final static DicomTag Tag_12298_256 = new DicomTag((short)0x300A, (short)0x0100);
   public final static DicomTag Tag_12298_258 = new DicomTag((short)0x300A, (short)0x0102);
   public final static DicomTag Tag_12298_260 = new DicomTag((short)0x300A, (short)0x0104);
   public final static DicomTag Tag_12298_262 = new DicomTag((short)0x300A, (short)0x0106);
   public final static DicomTag Tag_12298_263 = new DicomTag((short)0x300A, (short)0x0107);
   public final static DicomTag Tag_12298_264 = new DicomTag((short)0x300A, (short)0x0108);
   public final static DicomTag Tag_12298_265 = new DicomTag((short)0x300A, (short)0x0109);
   public final static DicomTag Tag_12298_266 = new DicomTag((short)0x300A, (short)0x010A);
   public final static DicomTag Tag_12298_268 = new DicomTag((short)0x300A, (short)0x010C);
   public final static DicomTag Tag_12298_270 = new DicomTag((short)0x300A, (short)0x010E);
   public final static DicomTag Tag_12298_272 = new DicomTag((short)0x300A, (short)0x0110);
   public final static DicomTag Tag_12298_273 = new DicomTag((short)0x300A, (short)0x0111);
   public final static DicomTag Tag_12298_274 = new DicomTag((short)0x300A, (short)0x0112);
   public final static DicomTag Tag_12298_276 = new DicomTag((short)0x300A, (short)0x0114);
   public final static DicomTag Tag_12298_277 = new DicomTag((short)0x300A, (short)0x0115);
   public final static DicomTag Tag_12298_278 = new DicomTag((short)0x300A, (short)0x0116);
   public final static DicomTag Tag_12298_280 = new DicomTag((short)0x300A, (short)0x0118);
   public final static DicomTag Tag_12298_282 = new DicomTag((short)0x300A, (short)0x011A);
   public final static DicomTag Tag_12298_284 = new DicomTag((short)0x300A, (short)0x011C);
   public final static DicomTag Tag_12298_286 = new DicomTag((short)0x300A, (short)0x011E);
   public final static DicomTag Tag_12298_287 = new DicomTag((short)0x300A, (short)0x011F);
   public final static DicomTag Tag_12298_288 = new DicomTag((short)0x300A, (short)0x0120);
   public final static DicomTag Tag_12298_289 = new DicomTag((short)0x300A, (short)0x0121);
   public final static DicomTag Tag_12298_290 = new DicomTag((short)0x300A, (short)0x0122);
   public final static DicomTag Tag_12298_291 = new DicomTag((short)0x300A, (short)0x0123);
   public final static DicomTag Tag_12298_292 = new DicomTag((short)0x300A, (short)0x0124);
   public final static DicomTag Tag_12298_293 = new DicomTag((short)0x300A, (short)0x0125);
   public final static DicomTag Tag_12298_294 = new DicomTag((short)0x300A, (short)0x0126);
   public final static DicomTag Tag_12298_296 = new DicomTag((short)0x300A, (short)0x0128);
   public final static DicomTag Tag_12298_297 = new DicomTag((short)0x300A, (short)0x0129);
   public final static DicomTag Tag_12298_298 = new DicomTag((short)0x300A, (short)0x012A);
   public final static DicomTag Tag_12298_300 = new DicomTag((short)0x300A, (short)0x012C);
   public final static DicomTag Tag_12298_302 = new DicomTag((short)0x300A, (short)0x012E);
   public final static DicomTag Tag_12298_304 = new DicomTag((short)0x300A, (short)0x0130);
   public final static DicomTag Tag_12298_308 = new DicomTag((short)0x300A, (short)0x0134);
   public final static DicomTag Tag_12298_320 = new DicomTag((short)0x300A, (short)0x0140);
   public final static DicomTag Tag_12298_322 = new DicomTag((short)0x300A, (short)0x0142);
   public final static DicomTag Tag_12298_324 = new DicomTag((short)0x300A, (short)0x0144);
   public final static DicomTag Tag_12298_326 = new DicomTag((short)0x300A, (short)0x0146);
   public final static DicomTag Tag_12298_328 = new DicomTag((short)0x300A, (short)0x0148);
   public final static DicomTag Tag_12298_330 = new DicomTag((short)0x300A, (short)0x014A);
   public final static DicomTag Tag_12298_332 = new DicomTag((short)0x300A, (short)0x014C);
   public final static DicomTag Tag_12298_334 = new DicomTag((short)0x300A, (short)0x014E);
   /**
    * 0x0180 is 1*256 + 8*16 = 384. The suffix jumps from 334 (0x014E), so 0x014F to 0x017F have no
    * constant here.
    */
   public final static DicomTag Tag_12298_384 = new DicomTag((short)0x300A, (short)0x0180);
   public final static DicomTag Tag_12298_386 = new DicomTag((short)0x300A, (short)0x0182);
   public final static DicomTag Tag_12298_387 = new DicomTag((short)0x300A, (short)0x0183);
   public final static DicomTag Tag_12298_388 = new DicomTag((short)0x300A, (short)0x0184);
   public final static DicomTag Tag_12298_400 = new DicomTag((short)0x300A, (short)0x0190);
   public final static DicomTag Tag_12298_402 = new DicomTag((short)0x300A, (short)0x0192);
   public final static DicomTag Tag_12298_404 = new DicomTag((short)0x300A, (short)0x0194);
   public final static DicomTag Tag_12298_406 = new DicomTag((short)0x300A, (short)0x0196);
   public final static DicomTag Tag_12298_408 = new DicomTag((short)0x300A, (short)0x0198);
   public final static DicomTag Tag_12298_409 = new DicomTag((short)0x300A, (short)0x0199);
   public final static DicomTag Tag_12298_410 = new DicomTag((short)0x300A, (short)0x019A);
   public final static DicomTag Tag_12298_416 = new DicomTag((short)0x300A, (short)0x01A0);
   public final static DicomTag Tag_12298_418 = new DicomTag((short)0x300A, (short)0x01A2);
   public final static DicomTag Tag_12298_420 = new DicomTag((short)0x300A, (short)0x01A4);
   public final static DicomTag Tag_12298_422 = new DicomTag((short)0x300A, (short)0x01A6);
   public final static DicomTag Tag_12298_424 = new DicomTag((short)0x300A, (short)0x01A8);
   public final static DicomTag Tag_12298_432 = new DicomTag((short)0x300A, (short)0x01B0);
   public final static DicomTag Tag_12298_434 = new DicomTag((short)0x300A, (short)0x01B2);
   public final static DicomTag Tag_12298_436 = new DicomTag((short)0x300A, (short)0x01B4);
   public final static DicomTag Tag_12298_438 = new DicomTag((short)0x300A, (short)0x01B6);
   public final static DicomTag Tag_12298_440 = new DicomTag((short)0x300A, (short)0x01B8);
   public final static DicomTag Tag_12298_442 = new DicomTag((short)0x300A, (short)0x01BA);
   public final static DicomTag Tag_12298_444 = new DicomTag((short)0x300A, (short)0x01BC);
   public final static DicomTag Tag_12298_464 = new DicomTag((short)0x300A, (short)0x01D0);
   public final static DicomTag Tag_12298_466 = new DicomTag((short)0x300A, (short)0x01D2);
   public final static DicomTag Tag_12298_468 = new DicomTag((short)0x300A, (short)0x01D4);
   public final static DicomTag Tag_12298_470 = new DicomTag((short)0x300A, (short)0x01D6);
   public final static DicomTag Tag_12298_512 = new DicomTag((short)0x300A, (short)0x0200);
   public final static DicomTag Tag_12298_514 = new DicomTag((short)0x300A, (short)0x0202);
   public final static DicomTag Tag_12298_518 = new DicomTag((short)0x300A, (short)0x0206);
   public final static DicomTag Tag_12298_528 = new DicomTag((short)0x300A, (short)0x0210);
   public final static DicomTag Tag_12298_530 = new DicomTag((short)0x300A, (short)0x0212);
   public final static DicomTag Tag_12298_532 = new DicomTag((short)0x300A, (short)0x0214);
   public final static DicomTag Tag_12298_534 = new DicomTag((short)0x300A, (short)0x0216);
   public final static DicomTag Tag_12298_536 = new DicomTag((short)0x300A, (short)0x0218);
   public final static DicomTag Tag_12298_538 = new DicomTag((short)0x300A, (short)0x021A);
   /**
    * 0x0222 is 2*256 + 2*16 + 2 = 546. The preceding constant is 0x021A (538), so the undeclared
    * elements 0x021B to 0x0221 leave a gap of eight in the suffixes.
    */
   public final static DicomTag Tag_12298_546 = new DicomTag((short)0x300A, (short)0x0222);
   public final static DicomTag Tag_12298_548 = new DicomTag((short)0x300A, (short)0x0224);
   public final static DicomTag Tag_12298_550 = new DicomTag((short)0x300A, (short)0x0226);
   public final static DicomTag Tag_12298_552 = new DicomTag((short)0x300A, (short)0x0228);
   public final static DicomTag Tag_12298_553 = new DicomTag((short)0x300A, (short)0x0229);
   public final static DicomTag Tag_12298_554 = new DicomTag((short)0x300A, (short)0x022A);
   public final static DicomTag Tag_12298_556 = new DicomTag((short)0x300A, (short)0x022C);
   public final static DicomTag Tag_12298_558 = new DicomTag((short)0x300A, (short)0x022E);
   public final static DicomTag Tag_12298_560 = new DicomTag((short)0x300A, (short)0x0230);
   public final static DicomTag Tag_12298_562 = new DicomTag((short)0x300A, (short)0x0232);
   public final static DicomTag Tag_12298_564 = new DicomTag((short)0x300A, (short)0x0234);
   public final static DicomTag Tag_12298_566 = new DicomTag((short)0x300A, (short)0x0236);
   public final static DicomTag Tag_12298_568 = new DicomTag((short)0x300A, (short)0x0238);
   public final static DicomTag Tag_12298_576 = new DicomTag((short)0x300A, (short)0x0240);
   public final static DicomTag Tag_12298_578 = new DicomTag((short)0x300A, (short)0x0242);
   public final static DicomTag Tag_12298_580 = new DicomTag((short)0x300A, (short)0x0244);
   public final static DicomTag Tag_12298_592 = new DicomTag((short)0x300A, (short)0x0250);
   public final static DicomTag Tag_12298_608 = new DicomTag((short)0x300A, (short)0x0260);
   public final static DicomTag Tag_12298_610 = new DicomTag((short)0x300A, (short)0x0262);
   public final static DicomTag Tag_12298_611 = new DicomTag((short)0x300A, (short)0x0263);
   public final static DicomTag Tag_12298_612 = new DicomTag((short)0x300A, (short)0x0264);
   public final static DicomTag Tag_12298_614 = new DicomTag((short)0x300A, (short)0x0266);
   public final static DicomTag Tag_12298_618 = new DicomTag((short)0x300A, (short)0x026A);
   public final static DicomTag Tag_12298_620 = new DicomTag((short)0x300A, (short)0x026C);
   public final static DicomTag Tag_12298_640 = new DicomTag((short)0x300A, (short)0x0280);
   public final static DicomTag Tag_12298_642 = new DicomTag((short)0x300A, (short)0x0282);
   public final static DicomTag Tag_12298_644 = new DicomTag((short)0x300A, (short)0x0284);
   public final static DicomTag Tag_12298_646 = new DicomTag((short)0x300A, (short)0x0286);
   public final static DicomTag Tag_12298_648 = new DicomTag((short)0x300A, (short)0x0288);
   public final static DicomTag Tag_12298_650 = new DicomTag((short)0x300A, (short)0x028A);
   public final static DicomTag Tag_12298_652 = new DicomTag((short)0x300A, (short)0x028C);
   public final static DicomTag Tag_12298_656 = new DicomTag((short)0x300A, (short)0x0290);
   public final static DicomTag Tag_12298_657 = new DicomTag((short)0x300A, (short)0x0291);
   public final static DicomTag Tag_12298_658 = new DicomTag((short)0x300A, (short)0x0292);
   public final static DicomTag Tag_12298_660 = new DicomTag((short)0x300A, (short)0x0294);
   public final static DicomTag Tag_12298_662 = new DicomTag((short)0x300A, (short)0x0296);
   public final static DicomTag Tag_12298_664 = new DicomTag((short)0x300A, (short)0x0298);
   public final static DicomTag Tag_12298_668 = new DicomTag((short)0x300A, (short)0x029C);
   public final static DicomTag Tag_12298_670 = new DicomTag((short)0x300A, (short)0x029E);
   public final static DicomTag Tag_12298_672 = new DicomTag((short)0x300A, (short)0x02A0);
   public final static DicomTag Tag_12298_674 = new DicomTag((short)0x300A, (short)0x02A2);
   public final static DicomTag Tag_12298_676 = new DicomTag((short)0x300A, (short)0x02A4);
   public final static DicomTag Tag_12298_688 = new DicomTag((short)0x300A, (short)0x02B0);
   public final static DicomTag Tag_12298_690 = new DicomTag((short)0x300A, (short)0x02B2);
   public final static DicomTag Tag_12298_691 = new DicomTag((short)0x300A, (short)0x02B3);
   public final static DicomTag Tag_12298_692 = new DicomTag((short)0x300A, (short)0x02B4);
   public final static DicomTag Tag_12298_696 = new DicomTag((short)0x300A, (short)0x02B8);
   public final static DicomTag Tag_12298_698 = new DicomTag((short)0x300A, (short)0x02BA);
   /**
    * 0x02C8 is 2*256 + 12*16 + 8 = 712. When checking a name, convert all four hex digits rather
    * than only the last two.
    */
   public final static DicomTag Tag_12298_712 = new DicomTag((short)0x300A, (short)0x02C8);
   public final static DicomTag Tag_12298_720 = new DicomTag((short)0x300A, (short)0x02D0);
   public final static DicomTag Tag_12298_722 = new DicomTag((short)0x300A, (short)0x02D2);
   public final static DicomTag Tag_12298_724 = new DicomTag((short)0x300A, (short)0x02D4);
   public final static DicomTag Tag_12298_726 = new DicomTag((short)0x300A, (short)0x02D6);
   public final static DicomTag Tag_12298_736 = new DicomTag((short)0x300A, (short)0x02E0);
   public final static DicomTag Tag_12298_737 = new DicomTag((short)0x300A, (short)0x02E1);
   public final static DicomTag Tag_12298_738 = new DicomTag((short)0x300A, (short)0x02E2);
   public final static DicomTag Tag_12298_739 = new DicomTag((short)0x300A, (short)0x02E3);
   public final static DicomTag Tag_12298_740 = new DicomTag((short)0x300A, (short)0x02E4);
   public final static DicomTag Tag_12298_741 = new DicomTag((short)0x300A, (short)0x02E5);
   public final static DicomTag Tag_12298_742 = new DicomTag((short)0x300A, (short)0x02E6);
   public final static DicomTag Tag_12298_743 = new DicomTag((short)0x300A, (short)0x02E7);
   public final static DicomTag Tag_12298_744 = new DicomTag((short)0x300A, (short)0x02E8);
   public final static DicomTag Tag_12298_746 = new DicomTag((short)0x300A, (short)0x02EA);
   public final static DicomTag Tag_12298_770 = new DicomTag((short)0x300A, (short)0x0302);
   public final static DicomTag Tag_12298_772 = new DicomTag((short)0x300A, (short)0x0304);
   public final static DicomTag Tag_12298_774 = new DicomTag((short)0x300A, (short)0x0306);
   public final static DicomTag Tag_12298_776 = new DicomTag((short)0x300A, (short)0x0308);
   public final static DicomTag Tag_12298_778 = new DicomTag((short)0x300A, (short)0x030A);
   public final static DicomTag Tag_12298_780 = new DicomTag((short)0x300A, (short)0x030C);
   public final static DicomTag Tag_12298_781 = new DicomTag((short)0x300A, (short)0x030D);
   public final static DicomTag Tag_12298_783 = new DicomTag((short)0x300A, (short)0x030F);
   /**
    * 0x0312 is 3*256 + 1*16 + 2 = 786. The constant before it is 0x030F (783), so 0x0310 and
    * 0x0311 have no constant in this group.
    */
   public final static DicomTag Tag_12298_786 = new DicomTag((short)0x300A, (short)0x0312);
   public final static DicomTag Tag_12298_788 = new DicomTag((short)0x300A, (short)0x0314);
   public final static DicomTag Tag_12298_790 = new DicomTag((short)0x300A, (short)0x0316);
   public final static DicomTag Tag_12298_792 = new DicomTag((short)0x300A, (short)0x0318);
   public final static DicomTag Tag_12298_800 = new DicomTag((short)0x300A, (short)0x0320);
   public final static DicomTag Tag_12298_802 = new DicomTag((short)0x300A, (short)0x0322);
   public final static DicomTag Tag_12298_816 = new DicomTag((short)0x300A, (short)0x0330);
   public final static DicomTag Tag_12298_818 = new DicomTag((short)0x300A, (short)0x0332);
   public final static DicomTag Tag_12298_820 = new DicomTag((short)0x300A, (short)0x0334);
   public final static DicomTag Tag_12298_822 = new DicomTag((short)0x300A, (short)0x0336);
   public final static DicomTag Tag_12298_824 = new DicomTag((short)0x300A, (short)0x0338);
   public final static DicomTag Tag_12298_826 = new DicomTag((short)0x300A, (short)0x033A);
   public final static DicomTag Tag_12298_828 = new DicomTag((short)0x300A, (short)0x033C);
   public final static DicomTag Tag_12298_832 = new DicomTag((short)0x300A, (short)0x0340);
   public final static DicomTag Tag_12298_834 = new DicomTag((short)0x300A, (short)0x0342);
   public final static DicomTag Tag_12298_836 = new DicomTag((short)0x300A, (short)0x0344);
   public final static DicomTag Tag_12298_838 = new DicomTag((short)0x300A, (short)0x0346);
   public final static DicomTag Tag_12298_840 = new DicomTag((short)0x300A, (short)0x0348);
   public final static DicomTag Tag_12298_842 = new DicomTag((short)0x300A, (short)0x034A);
   public final static DicomTag Tag_12298_844 = new DicomTag((short)0x300A, (short)0x034C);
   public final static DicomTag Tag_12298_848 = new DicomTag((short)0x300A, (short)0x0350);
   public final static DicomTag Tag_12298_850 = new DicomTag((short)0x300A, (short)0x0352);
   public final static DicomTag Tag_12298_852 = new DicomTag((short)0x300A, (short)0x0354);
   public final static DicomTag Tag_12298_854 = new DicomTag((short)0x300A, (short)0x0356);
   public final static DicomTag Tag_12298_856 = new DicomTag((short)0x300A, (short)0x0358);
   public final static DicomTag Tag_12298_858 = new DicomTag((short)0x300A, (short)0x035A);
   public final static DicomTag Tag_12298_864 = new DicomTag((short)0x300A, (short)0x0360);
   /**
    * The largest element in this group is 0x0362, which is 3*256 + 6*16 + 2 = 866. That is far
    * below 0x7FFF, so the cast to short cannot wrap. An element of 0x8000 or above would turn
    * negative after the cast, with 0x8000 becoming -32768. Any code reading these shorts as signed
    * numbers would then see a negative element.
    */
   public final static DicomTag Tag_12298_866 = new DicomTag((short)0x300A, (short)0x0362);
}
