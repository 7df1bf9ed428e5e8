package com.velsavia.dicom;

/**
 * A class representing a DICOM tag (the "tag" part of a data element within a DICOM message.
 */
public class DicomTag
  implements Comparable
{
  /**
   * Naming rule: TagG_E spells the group G and the element E in decimal, exactly as passed to the
   * constructor, with "m" for a leading minus sign. TAG_XXXX_YYYY spells them in hex. For example,
   * this tag's group 4 is 0x0004 and its element 5392 is 0x1510. Every field is a static final, so
   * each reference is fixed once the class has been initialized. The fields are created in
   * declaration order at that point.
   */
  public static final com.velsavia.dicom.DicomTag Tag4_5392 = new com.velsavia.dicom.DicomTag((short)4, (short)5392);
  /**
   * Group 12298 is 0x300A. The elements are mostly even and rise in steps of 2, for example 868 =
   * 0x0364 and 870 = 0x0366. The last three, 1025, 1026 and 1040, are 0x0401, 0x0402 and 0x0410.
   */
  public static final com.velsavia.dicom.DicomTag Tag12298_868 = new com.velsavia.dicom.DicomTag((short)12298, (short)868);
  public static final com.velsavia.dicom.DicomTag Tag12298_870 = new com.velsavia.dicom.DicomTag((short)12298, (short)870);
  public static final com.velsavia.dicom.DicomTag Tag12298_880 = new com.velsavia.dicom.DicomTag((short)12298, (short)880);
  public static final com.velsavia.dicom.DicomTag Tag12298_882 = new com.velsavia.dicom.DicomTag((short)12298, (short)882);
  public static final com.velsavia.dicom.DicomTag Tag12298_884 = new com.velsavia.dicom.DicomTag((short)12298, (short)884);
  public static final com.velsavia.dicom.DicomTag Tag12298_896 = new com.velsavia.dicom.DicomTag((short)12298, (short)896);
  public static final com.velsavia.dicom.DicomTag Tag12298_898 = new com.velsavia.dicom.DicomTag((short)12298, (short)898);
  public static final com.velsavia.dicom.DicomTag Tag12298_900 = new com.velsavia.dicom.DicomTag((short)12298, (short)900);
  public static final com.velsavia.dicom.DicomTag Tag12298_902 = new com.velsavia.dicom.DicomTag((short)12298, (short)902);
  public static final com.velsavia.dicom.DicomTag Tag12298_904 = new com.velsavia.dicom.DicomTag((short)12298, (short)904);
  public static final com.velsavia.dicom.DicomTag Tag12298_906 = new com.velsavia.dicom.DicomTag((short)12298, (short)906);
  public static final com.velsavia.dicom.DicomTag Tag12298_912 = new com.velsavia.dicom.DicomTag((short)12298, (short)912);
  public static final com.velsavia.dicom.DicomTag Tag12298_914 = new com.velsavia.dicom.DicomTag((short)12298, (short)914);
  public static final com.velsavia.dicom.DicomTag Tag12298_916 = new com.velsavia.dicom.DicomTag((short)12298, (short)916);
  public static final com.velsavia.dicom.DicomTag Tag12298_918 = new com.velsavia.dicom.DicomTag((short)12298, (short)918);
  public static final com.velsavia.dicom.DicomTag Tag12298_920 = new com.velsavia.dicom.DicomTag((short)12298, (short)920);
  public static final com.velsavia.dicom.DicomTag Tag12298_922 = new com.velsavia.dicom.DicomTag((short)12298, (short)922);
  public static final com.velsavia.dicom.DicomTag Tag12298_928 = new com.velsavia.dicom.DicomTag((short)12298, (short)928);
  public static final com.velsavia.dicom.DicomTag Tag12298_930 = new com.velsavia.dicom.DicomTag((short)12298, (short)930);
  public static final com.velsavia.dicom.DicomTag Tag12298_932 = new com.velsavia.dicom.DicomTag((short)12298, (short)932);
  public static final com.velsavia.dicom.DicomTag Tag12298_934 = new com.velsavia.dicom.DicomTag((short)12298, (short)934);
  public static final com.velsavia.dicom.DicomTag Tag12298_936 = new com.velsavia.dicom.DicomTag((short)12298, (short)936);
  public static final com.velsavia.dicom.DicomTag Tag12298_938 = new com.velsavia.dicom.DicomTag((short)12298, (short)938);
  public static final com.velsavia.dicom.DicomTag Tag12298_940 = new com.velsavia.dicom.DicomTag((short)12298, (short)940);
  public static final com.velsavia.dicom.DicomTag Tag12298_1025 = new com.velsavia.dicom.DicomTag((short)12298, (short)1025);
  public static final com.velsavia.dicom.DicomTag Tag12298_1026 = new com.velsavia.dicom.DicomTag((short)12298, (short)1026);
  public static final com.velsavia.dicom.DicomTag Tag12298_1040 = new com.velsavia.dicom.DicomTag((short)12298, (short)1040);
  /**
   * Group 12300 is 0x300C. For example, element 2 is 0x0002, 128 is 0x0080 and 260 is 0x0104.
   */
  public static final com.velsavia.dicom.DicomTag Tag12300_2 = new com.velsavia.dicom.DicomTag((short)12300, (short)2);
  public static final com.velsavia.dicom.DicomTag Tag12300_4 = new com.velsavia.dicom.DicomTag((short)12300, (short)4);
  public static final com.velsavia.dicom.DicomTag Tag12300_6 = new com.velsavia.dicom.DicomTag((short)12300, (short)6);
  public static final com.velsavia.dicom.DicomTag Tag12300_7 = new com.velsavia.dicom.DicomTag((short)12300, (short)7);
  public static final com.velsavia.dicom.DicomTag Tag12300_8 = new com.velsavia.dicom.DicomTag((short)12300, (short)8);
  public static final com.velsavia.dicom.DicomTag Tag12300_9 = new com.velsavia.dicom.DicomTag((short)12300, (short)9);
  public static final com.velsavia.dicom.DicomTag Tag12300_10 = new com.velsavia.dicom.DicomTag((short)12300, (short)10);
  public static final com.velsavia.dicom.DicomTag Tag12300_12 = new com.velsavia.dicom.DicomTag((short)12300, (short)12);
  public static final com.velsavia.dicom.DicomTag Tag12300_14 = new com.velsavia.dicom.DicomTag((short)12300, (short)14);
  public static final com.velsavia.dicom.DicomTag Tag12300_32 = new com.velsavia.dicom.DicomTag((short)12300, (short)32);
  public static final com.velsavia.dicom.DicomTag Tag12300_34 = new com.velsavia.dicom.DicomTag((short)12300, (short)34);
  public static final com.velsavia.dicom.DicomTag Tag12300_64 = new com.velsavia.dicom.DicomTag((short)12300, (short)64);
  public static final com.velsavia.dicom.DicomTag Tag12300_66 = new com.velsavia.dicom.DicomTag((short)12300, (short)66);
  public static final com.velsavia.dicom.DicomTag Tag12300_80 = new com.velsavia.dicom.DicomTag((short)12300, (short)80);
  public static final com.velsavia.dicom.DicomTag Tag12300_81 = new com.velsavia.dicom.DicomTag((short)12300, (short)81);
  public static final com.velsavia.dicom.DicomTag Tag12300_85 = new com.velsavia.dicom.DicomTag((short)12300, (short)85);
  public static final com.velsavia.dicom.DicomTag Tag12300_96 = new com.velsavia.dicom.DicomTag((short)12300, (short)96);
  public static final com.velsavia.dicom.DicomTag Tag12300_106 = new com.velsavia.dicom.DicomTag((short)12300, (short)106);
  public static final com.velsavia.dicom.DicomTag Tag12300_128 = new com.velsavia.dicom.DicomTag((short)12300, (short)128);
  public static final com.velsavia.dicom.DicomTag Tag12300_160 = new com.velsavia.dicom.DicomTag((short)12300, (short)160);
  public static final com.velsavia.dicom.DicomTag Tag12300_176 = new com.velsavia.dicom.DicomTag((short)12300, (short)176);
  public static final com.velsavia.dicom.DicomTag Tag12300_192 = new com.velsavia.dicom.DicomTag((short)12300, (short)192);
  public static final com.velsavia.dicom.DicomTag Tag12300_208 = new com.velsavia.dicom.DicomTag((short)12300, (short)208);
  public static final com.velsavia.dicom.DicomTag Tag12300_224 = new com.velsavia.dicom.DicomTag((short)12300, (short)224);
  public static final com.velsavia.dicom.DicomTag Tag12300_240 = new com.velsavia.dicom.DicomTag((short)12300, (short)240);
  public static final com.velsavia.dicom.DicomTag Tag12300_242 = new com.velsavia.dicom.DicomTag((short)12300, (short)242);
  public static final com.velsavia.dicom.DicomTag Tag12300_244 = new com.velsavia.dicom.DicomTag((short)12300, (short)244);
  public static final com.velsavia.dicom.DicomTag Tag12300_246 = new com.velsavia.dicom.DicomTag((short)12300, (short)246);
  public static final com.velsavia.dicom.DicomTag Tag12300_256 = new com.velsavia.dicom.DicomTag((short)12300, (short)256);
  public static final com.velsavia.dicom.DicomTag Tag12300_258 = new com.velsavia.dicom.DicomTag((short)12300, (short)258);
  public static final com.velsavia.dicom.DicomTag Tag12300_260 = new com.velsavia.dicom.DicomTag((short)12300, (short)260);
  /**
   * Group 12302 is 0x300E; elements 2 to 8 are 0x0002 to 0x0008.
   */
  public static final com.velsavia.dicom.DicomTag Tag12302_2 = new com.velsavia.dicom.DicomTag((short)12302, (short)2);
  public static final com.velsavia.dicom.DicomTag Tag12302_4 = new com.velsavia.dicom.DicomTag((short)12302, (short)4);
  public static final com.velsavia.dicom.DicomTag Tag12302_5 = new com.velsavia.dicom.DicomTag((short)12302, (short)5);
  public static final com.velsavia.dicom.DicomTag Tag12302_8 = new com.velsavia.dicom.DicomTag((short)12302, (short)8);
  /**
   * Group 16384 is 0x4000. Element 16384 is also 0x4000, so that tag has identical halves.
   */
  public static final com.velsavia.dicom.DicomTag Tag16384_16 = new com.velsavia.dicom.DicomTag((short)16384, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag16384_16384 = new com.velsavia.dicom.DicomTag((short)16384, (short)16384);
  /**
   * Group 16392 is 0x4008. Elements 256 to 259 are 0x0100 to 0x0103, 512 is 0x0200, 768 is 0x0300
   * and 16384 is 0x4000.
   */
  public static final com.velsavia.dicom.DicomTag Tag16392_64 = new com.velsavia.dicom.DicomTag((short)16392, (short)64);
  public static final com.velsavia.dicom.DicomTag Tag16392_66 = new com.velsavia.dicom.DicomTag((short)16392, (short)66);
  public static final com.velsavia.dicom.DicomTag Tag16392_80 = new com.velsavia.dicom.DicomTag((short)16392, (short)80);
  public static final com.velsavia.dicom.DicomTag Tag16392_256 = new com.velsavia.dicom.DicomTag((short)16392, (short)256);
  public static final com.velsavia.dicom.DicomTag Tag16392_257 = new com.velsavia.dicom.DicomTag((short)16392, (short)257);
  public static final com.velsavia.dicom.DicomTag Tag16392_258 = new com.velsavia.dicom.DicomTag((short)16392, (short)258);
  public static final com.velsavia.dicom.DicomTag Tag16392_259 = new com.velsavia.dicom.DicomTag((short)16392, (short)259);
  public static final com.velsavia.dicom.DicomTag Tag16392_264 = new com.velsavia.dicom.DicomTag((short)16392, (short)264);
  public static final com.velsavia.dicom.DicomTag Tag16392_265 = new com.velsavia.dicom.DicomTag((short)16392, (short)265);
  public static final com.velsavia.dicom.DicomTag Tag16392_266 = new com.velsavia.dicom.DicomTag((short)16392, (short)266);
  public static final com.velsavia.dicom.DicomTag Tag16392_267 = new com.velsavia.dicom.DicomTag((short)16392, (short)267);
  public static final com.velsavia.dicom.DicomTag Tag16392_268 = new com.velsavia.dicom.DicomTag((short)16392, (short)268);
  public static final com.velsavia.dicom.DicomTag Tag16392_273 = new com.velsavia.dicom.DicomTag((short)16392, (short)273);
  public static final com.velsavia.dicom.DicomTag Tag16392_274 = new com.velsavia.dicom.DicomTag((short)16392, (short)274);
  public static final com.velsavia.dicom.DicomTag Tag16392_275 = new com.velsavia.dicom.DicomTag((short)16392, (short)275);
  public static final com.velsavia.dicom.DicomTag Tag16392_276 = new com.velsavia.dicom.DicomTag((short)16392, (short)276);
  public static final com.velsavia.dicom.DicomTag Tag16392_277 = new com.velsavia.dicom.DicomTag((short)16392, (short)277);
  public static final com.velsavia.dicom.DicomTag Tag16392_279 = new com.velsavia.dicom.DicomTag((short)16392, (short)279);
  public static final com.velsavia.dicom.DicomTag Tag16392_280 = new com.velsavia.dicom.DicomTag((short)16392, (short)280);
  public static final com.velsavia.dicom.DicomTag Tag16392_281 = new com.velsavia.dicom.DicomTag((short)16392, (short)281);
  public static final com.velsavia.dicom.DicomTag Tag16392_282 = new com.velsavia.dicom.DicomTag((short)16392, (short)282);
  public static final com.velsavia.dicom.DicomTag Tag16392_512 = new com.velsavia.dicom.DicomTag((short)16392, (short)512);
  public static final com.velsavia.dicom.DicomTag Tag16392_514 = new com.velsavia.dicom.DicomTag((short)16392, (short)514);
  public static final com.velsavia.dicom.DicomTag Tag16392_528 = new com.velsavia.dicom.DicomTag((short)16392, (short)528);
  public static final com.velsavia.dicom.DicomTag Tag16392_530 = new com.velsavia.dicom.DicomTag((short)16392, (short)530);
  public static final com.velsavia.dicom.DicomTag Tag16392_768 = new com.velsavia.dicom.DicomTag((short)16392, (short)768);
  public static final com.velsavia.dicom.DicomTag Tag16392_16384 = new com.velsavia.dicom.DicomTag((short)16392, (short)16384);
  /**
   * 20478 is 0x4FFE and element 1 is 0x0001.
   */
  public static final com.velsavia.dicom.DicomTag Tag20478_1 = new com.velsavia.dicom.DicomTag((short)20478, (short)1);
  /**
   * Group 20480 is 0x5000. Element 4097 is 0x1001, 8192 is 0x2000, 9472 is 0x2500, 9744 is 0x2610
   * and 12288 is 0x3000.
   */
  public static final com.velsavia.dicom.DicomTag Tag20480_5 = new com.velsavia.dicom.DicomTag((short)20480, (short)5);
  public static final com.velsavia.dicom.DicomTag Tag20480_16 = new com.velsavia.dicom.DicomTag((short)20480, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag20480_32 = new com.velsavia.dicom.DicomTag((short)20480, (short)32);
  public static final com.velsavia.dicom.DicomTag Tag20480_34 = new com.velsavia.dicom.DicomTag((short)20480, (short)34);
  public static final com.velsavia.dicom.DicomTag Tag20480_48 = new com.velsavia.dicom.DicomTag((short)20480, (short)48);
  public static final com.velsavia.dicom.DicomTag Tag20480_64 = new com.velsavia.dicom.DicomTag((short)20480, (short)64);
  public static final com.velsavia.dicom.DicomTag Tag20480_259 = new com.velsavia.dicom.DicomTag((short)20480, (short)259);
  public static final com.velsavia.dicom.DicomTag Tag20480_260 = new com.velsavia.dicom.DicomTag((short)20480, (short)260);
  public static final com.velsavia.dicom.DicomTag Tag20480_261 = new com.velsavia.dicom.DicomTag((short)20480, (short)261);
  public static final com.velsavia.dicom.DicomTag Tag20480_262 = new com.velsavia.dicom.DicomTag((short)20480, (short)262);
  public static final com.velsavia.dicom.DicomTag Tag20480_272 = new com.velsavia.dicom.DicomTag((short)20480, (short)272);
  public static final com.velsavia.dicom.DicomTag Tag20480_274 = new com.velsavia.dicom.DicomTag((short)20480, (short)274);
  public static final com.velsavia.dicom.DicomTag Tag20480_276 = new com.velsavia.dicom.DicomTag((short)20480, (short)276);
  public static final com.velsavia.dicom.DicomTag Tag20480_4097 = new com.velsavia.dicom.DicomTag((short)20480, (short)4097);
  public static final com.velsavia.dicom.DicomTag Tag20480_8192 = new com.velsavia.dicom.DicomTag((short)20480, (short)8192);
  public static final com.velsavia.dicom.DicomTag Tag20480_8194 = new com.velsavia.dicom.DicomTag((short)20480, (short)8194);
  public static final com.velsavia.dicom.DicomTag Tag20480_8196 = new com.velsavia.dicom.DicomTag((short)20480, (short)8196);
  public static final com.velsavia.dicom.DicomTag Tag20480_8198 = new com.velsavia.dicom.DicomTag((short)20480, (short)8198);
  public static final com.velsavia.dicom.DicomTag Tag20480_8200 = new com.velsavia.dicom.DicomTag((short)20480, (short)8200);
  public static final com.velsavia.dicom.DicomTag Tag20480_8202 = new com.velsavia.dicom.DicomTag((short)20480, (short)8202);
  public static final com.velsavia.dicom.DicomTag Tag20480_8204 = new com.velsavia.dicom.DicomTag((short)20480, (short)8204);
  public static final com.velsavia.dicom.DicomTag Tag20480_8206 = new com.velsavia.dicom.DicomTag((short)20480, (short)8206);
  public static final com.velsavia.dicom.DicomTag Tag20480_9472 = new com.velsavia.dicom.DicomTag((short)20480, (short)9472);
  public static final com.velsavia.dicom.DicomTag Tag20480_9728 = new com.velsavia.dicom.DicomTag((short)20480, (short)9728);
  public static final com.velsavia.dicom.DicomTag Tag20480_9744 = new com.velsavia.dicom.DicomTag((short)20480, (short)9744);
  public static final com.velsavia.dicom.DicomTag Tag20480_12288 = new com.velsavia.dicom.DicomTag((short)20480, (short)12288);
  /**
   * The element literal is negative in source. -28119 read as an unsigned 16-bit value is 65536 -
   * 28119 = 37417, that is 0x9229. The group 20992 is 0x5200. As elsewhere, "m" in the name marks
   * the minus sign.
   */
  public static final com.velsavia.dicom.DicomTag Tag20992_m28119 = new com.velsavia.dicom.DicomTag((short)20992, (short)-28119);
  /**
   * -28112 read unsigned is 37424, that is 0x9230, seven above the previous element.
   */
  public static final com.velsavia.dicom.DicomTag Tag20992_m28112 = new com.velsavia.dicom.DicomTag((short)20992, (short)-28112);
  /**
   * Group 21504 is 0x5400. Element 4100 is 0x1004 and 4112 is 0x1010.
   */
  public static final com.velsavia.dicom.DicomTag Tag21504_256 = new com.velsavia.dicom.DicomTag((short)21504, (short)256);
  public static final com.velsavia.dicom.DicomTag Tag21504_272 = new com.velsavia.dicom.DicomTag((short)21504, (short)272);
  public static final com.velsavia.dicom.DicomTag Tag21504_274 = new com.velsavia.dicom.DicomTag((short)21504, (short)274);
  public static final com.velsavia.dicom.DicomTag Tag21504_4100 = new com.velsavia.dicom.DicomTag((short)21504, (short)4100);
  public static final com.velsavia.dicom.DicomTag Tag21504_4102 = new com.velsavia.dicom.DicomTag((short)21504, (short)4102);
  public static final com.velsavia.dicom.DicomTag Tag21504_4106 = new com.velsavia.dicom.DicomTag((short)21504, (short)4106);
  public static final com.velsavia.dicom.DicomTag Tag21504_4112 = new com.velsavia.dicom.DicomTag((short)21504, (short)4112);
  /**
   * Group 22016 is 0x5600; elements 16 and 32 are 0x0010 and 0x0020.
   */
  public static final com.velsavia.dicom.DicomTag Tag22016_16 = new com.velsavia.dicom.DicomTag((short)22016, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag22016_32 = new com.velsavia.dicom.DicomTag((short)22016, (short)32);
  /**
   * Group 24576 is 0x6000. Element 4352 is 0x1100, 4608 is 0x1200, 4865 is 0x1301, 5376 is 0x1500
   * and 16384 is 0x4000.
   */
  public static final com.velsavia.dicom.DicomTag Tag24576_16 = new com.velsavia.dicom.DicomTag((short)24576, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag24576_17 = new com.velsavia.dicom.DicomTag((short)24576, (short)17);
  public static final com.velsavia.dicom.DicomTag Tag24576_18 = new com.velsavia.dicom.DicomTag((short)24576, (short)18);
  public static final com.velsavia.dicom.DicomTag Tag24576_21 = new com.velsavia.dicom.DicomTag((short)24576, (short)21);
  public static final com.velsavia.dicom.DicomTag Tag24576_34 = new com.velsavia.dicom.DicomTag((short)24576, (short)34);
  public static final com.velsavia.dicom.DicomTag Tag24576_64 = new com.velsavia.dicom.DicomTag((short)24576, (short)64);
  public static final com.velsavia.dicom.DicomTag Tag24576_69 = new com.velsavia.dicom.DicomTag((short)24576, (short)69);
  public static final com.velsavia.dicom.DicomTag Tag24576_80 = new com.velsavia.dicom.DicomTag((short)24576, (short)80);
  public static final com.velsavia.dicom.DicomTag Tag24576_81 = new com.velsavia.dicom.DicomTag((short)24576, (short)81);
  public static final com.velsavia.dicom.DicomTag Tag24576_82 = new com.velsavia.dicom.DicomTag((short)24576, (short)82);
  public static final com.velsavia.dicom.DicomTag Tag24576_96 = new com.velsavia.dicom.DicomTag((short)24576, (short)96);
  public static final com.velsavia.dicom.DicomTag Tag24576_256 = new com.velsavia.dicom.DicomTag((short)24576, (short)256);
  public static final com.velsavia.dicom.DicomTag Tag24576_258 = new com.velsavia.dicom.DicomTag((short)24576, (short)258);
  public static final com.velsavia.dicom.DicomTag Tag24576_272 = new com.velsavia.dicom.DicomTag((short)24576, (short)272);
  public static final com.velsavia.dicom.DicomTag Tag24576_512 = new com.velsavia.dicom.DicomTag((short)24576, (short)512);
  public static final com.velsavia.dicom.DicomTag Tag24576_4097 = new com.velsavia.dicom.DicomTag((short)24576, (short)4097);
  public static final com.velsavia.dicom.DicomTag Tag24576_4352 = new com.velsavia.dicom.DicomTag((short)24576, (short)4352);
  public static final com.velsavia.dicom.DicomTag Tag24576_4353 = new com.velsavia.dicom.DicomTag((short)24576, (short)4353);
  public static final com.velsavia.dicom.DicomTag Tag24576_4354 = new com.velsavia.dicom.DicomTag((short)24576, (short)4354);
  public static final com.velsavia.dicom.DicomTag Tag24576_4355 = new com.velsavia.dicom.DicomTag((short)24576, (short)4355);
  public static final com.velsavia.dicom.DicomTag Tag24576_4608 = new com.velsavia.dicom.DicomTag((short)24576, (short)4608);
  public static final com.velsavia.dicom.DicomTag Tag24576_4609 = new com.velsavia.dicom.DicomTag((short)24576, (short)4609);
  public static final com.velsavia.dicom.DicomTag Tag24576_4610 = new com.velsavia.dicom.DicomTag((short)24576, (short)4610);
  public static final com.velsavia.dicom.DicomTag Tag24576_4611 = new com.velsavia.dicom.DicomTag((short)24576, (short)4611);
  public static final com.velsavia.dicom.DicomTag Tag24576_4865 = new com.velsavia.dicom.DicomTag((short)24576, (short)4865);
  public static final com.velsavia.dicom.DicomTag Tag24576_4866 = new com.velsavia.dicom.DicomTag((short)24576, (short)4866);
  public static final com.velsavia.dicom.DicomTag Tag24576_4867 = new com.velsavia.dicom.DicomTag((short)24576, (short)4867);
  public static final com.velsavia.dicom.DicomTag Tag24576_5376 = new com.velsavia.dicom.DicomTag((short)24576, (short)5376);
  public static final com.velsavia.dicom.DicomTag Tag24576_12288 = new com.velsavia.dicom.DicomTag((short)24576, (short)12288);
  public static final com.velsavia.dicom.DicomTag Tag24576_16384 = new com.velsavia.dicom.DicomTag((short)24576, (short)16384);
  /**
   * 32736 is 0x7FE0 and 16 is 0x0010. Both lie within the positive short range, so no wrap occurs.
   * This is the only ordinary data-element constant here whose name carries hex digits; the TagG_E
   * constants carry decimal numbers.
   */
  public static final com.velsavia.dicom.DicomTag TAG_7FE0_0010 = new com.velsavia.dicom.DicomTag((short)32736, (short)16); // Pixel Data
  /**
   * These two are written as negative literals instead of large positive ones. (short)-6 holds the
   * bit pattern 0xFFFA, so group and element both read 0xFFFA in hex. The "m" in the name stands
   * for the minus sign, not for a hex digit.
   */
  public static final com.velsavia.dicom.DicomTag Tagm6_m6 = new com.velsavia.dicom.DicomTag((short)-6, (short)-6);
  /**
   * (short)-4 holds the bit pattern 0xFFFC, in both the group and the element.
   */
  public static final com.velsavia.dicom.DicomTag Tagm4_m4 = new com.velsavia.dicom.DicomTag((short)-4, (short)-4);
  /**
   * 65534 and 57344 do not fit in a signed short, so the casts wrap them. 65534 (0xFFFE) becomes
   * -2 and 57344 (0xE000) becomes -8192. The stored 16-bit patterns are still 0xFFFE and 0xE000;
   * only their signed reading changes. Any code that compares or prints these halves as Java
   * shorts sees the negative values, not the hex in the name.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FFFE_E000 = new com.velsavia.dicom.DicomTag((short)65534, (short)57344); // Start of Item
  /**
   * 57357 is 0xE00D. As a short it wraps to 57357 - 65536 = -8179. The group wraps to -2 exactly
   * as in TAG_FFFE_E000.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FFFE_E00D = new com.velsavia.dicom.DicomTag((short)65534, (short)57357); // End of Item
  /**
   * 57565 is 0xE0DD. As a short it wraps to 57565 - 65536 = -7971.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FFFE_E0DD = new com.velsavia.dicom.DicomTag((short)65534, (short)57565); // End of Sequence
  /**
   * 65279 is 0xFEFF, which wraps to -257 as a short, and 224 is 0x00E0. These are the halves of
   * TAG_FFFE_E000 with the two bytes inside each half swapped: 0xFFFE becomes 0xFEFF and 0xE000
   * becomes 0x00E0. Keep the pair in step if either constant changes.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FEFF_00E0 = new com.velsavia.dicom.DicomTag((short)65279, (short)224);
  /**
   * 56800 is 0xDDE0, which wraps to 56800 - 65536 = -8736. Together with the 0xFEFF group, this is
   * TAG_FFFE_E0DD with the bytes swapped inside each half.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FEFF_DDE0 = new com.velsavia.dicom.DicomTag((short)65279, (short)56800);
  /**
   * From here on the groups are small odd numbers, declared after the FFFE and FEFF constants.
   * Declaration order is therefore not numeric order. Group 9 is 0x0009. The elements run 16
   * (0x0010), then 4097 (0x1001) up to 4329 (0x10E9). For instance 4135 is 0x1027 and 4323 is
   * 0x10E3.
   */
  public static final com.velsavia.dicom.DicomTag Tag9_16 = new com.velsavia.dicom.DicomTag((short)9, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag9_4097 = new com.velsavia.dicom.DicomTag((short)9, (short)4097);
  public static final com.velsavia.dicom.DicomTag Tag9_4098 = new com.velsavia.dicom.DicomTag((short)9, (short)4098);
  public static final com.velsavia.dicom.DicomTag Tag9_4100 = new com.velsavia.dicom.DicomTag((short)9, (short)4100);
  public static final com.velsavia.dicom.DicomTag Tag9_4135 = new com.velsavia.dicom.DicomTag((short)9, (short)4135);
  public static final com.velsavia.dicom.DicomTag Tag9_4144 = new com.velsavia.dicom.DicomTag((short)9, (short)4144);
  public static final com.velsavia.dicom.DicomTag Tag9_4145 = new com.velsavia.dicom.DicomTag((short)9, (short)4145);
  public static final com.velsavia.dicom.DicomTag Tag9_4323 = new com.velsavia.dicom.DicomTag((short)9, (short)4323);
  public static final com.velsavia.dicom.DicomTag Tag9_4326 = new com.velsavia.dicom.DicomTag((short)9, (short)4326);
  public static final com.velsavia.dicom.DicomTag Tag9_4327 = new com.velsavia.dicom.DicomTag((short)9, (short)4327);
  public static final com.velsavia.dicom.DicomTag Tag9_4329 = new com.velsavia.dicom.DicomTag((short)9, (short)4329);
  /**
   * Group 17 is 0x0011. Element 4112 is 0x1010.
   */
  public static final com.velsavia.dicom.DicomTag Tag17_16 = new com.velsavia.dicom.DicomTag((short)17, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag17_4112 = new com.velsavia.dicom.DicomTag((short)17, (short)4112);
  /**
   * Group 25 is 0x0019. Its elements run from 4111 (0x100F) to 4345 (0x10F9), with gaps where no
   * constant is declared.
   */
  public static final com.velsavia.dicom.DicomTag Tag25_16 = new com.velsavia.dicom.DicomTag((short)25, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag25_4111 = new com.velsavia.dicom.DicomTag((short)25, (short)4111);
  public static final com.velsavia.dicom.DicomTag Tag25_4113 = new com.velsavia.dicom.DicomTag((short)25, (short)4113);
  public static final com.velsavia.dicom.DicomTag Tag25_4114 = new com.velsavia.dicom.DicomTag((short)25, (short)4114);
  public static final com.velsavia.dicom.DicomTag Tag25_4119 = new com.velsavia.dicom.DicomTag((short)25, (short)4119);
  public static final com.velsavia.dicom.DicomTag Tag25_4120 = new com.velsavia.dicom.DicomTag((short)25, (short)4120);
  public static final com.velsavia.dicom.DicomTag Tag25_4121 = new com.velsavia.dicom.DicomTag((short)25, (short)4121);
  public static final com.velsavia.dicom.DicomTag Tag25_4122 = new com.velsavia.dicom.DicomTag((short)25, (short)4122);
  public static final com.velsavia.dicom.DicomTag Tag25_4123 = new com.velsavia.dicom.DicomTag((short)25, (short)4123);
  public static final com.velsavia.dicom.DicomTag Tag25_4126 = new com.velsavia.dicom.DicomTag((short)25, (short)4126);
  public static final com.velsavia.dicom.DicomTag Tag25_4186 = new com.velsavia.dicom.DicomTag((short)25, (short)4186);
  public static final com.velsavia.dicom.DicomTag Tag25_4221 = new com.velsavia.dicom.DicomTag((short)25, (short)4221);
  public static final com.velsavia.dicom.DicomTag Tag25_4222 = new com.velsavia.dicom.DicomTag((short)25, (short)4222);
  public static final com.velsavia.dicom.DicomTag Tag25_4223 = new com.velsavia.dicom.DicomTag((short)25, (short)4223);
  public static final com.velsavia.dicom.DicomTag Tag25_4225 = new com.velsavia.dicom.DicomTag((short)25, (short)4225);
  public static final com.velsavia.dicom.DicomTag Tag25_4228 = new com.velsavia.dicom.DicomTag((short)25, (short)4228);
  public static final com.velsavia.dicom.DicomTag Tag25_4229 = new com.velsavia.dicom.DicomTag((short)25, (short)4229);
  public static final com.velsavia.dicom.DicomTag Tag25_4231 = new com.velsavia.dicom.DicomTag((short)25, (short)4231);
  public static final com.velsavia.dicom.DicomTag Tag25_4232 = new com.velsavia.dicom.DicomTag((short)25, (short)4232);
  public static final com.velsavia.dicom.DicomTag Tag25_4234 = new com.velsavia.dicom.DicomTag((short)25, (short)4234);
  public static final com.velsavia.dicom.DicomTag Tag25_4235 = new com.velsavia.dicom.DicomTag((short)25, (short)4235);
  public static final com.velsavia.dicom.DicomTag Tag25_4237 = new com.velsavia.dicom.DicomTag((short)25, (short)4237);
  public static final com.velsavia.dicom.DicomTag Tag25_4239 = new com.velsavia.dicom.DicomTag((short)25, (short)4239);
  public static final com.velsavia.dicom.DicomTag Tag25_4240 = new com.velsavia.dicom.DicomTag((short)25, (short)4240);
  public static final com.velsavia.dicom.DicomTag Tag25_4241 = new com.velsavia.dicom.DicomTag((short)25, (short)4241);
  public static final com.velsavia.dicom.DicomTag Tag25_4242 = new com.velsavia.dicom.DicomTag((short)25, (short)4242);
  public static final com.velsavia.dicom.DicomTag Tag25_4243 = new com.velsavia.dicom.DicomTag((short)25, (short)4243);
  public static final com.velsavia.dicom.DicomTag Tag25_4244 = new com.velsavia.dicom.DicomTag((short)25, (short)4244);
  public static final com.velsavia.dicom.DicomTag Tag25_4245 = new com.velsavia.dicom.DicomTag((short)25, (short)4245);
  public static final com.velsavia.dicom.DicomTag Tag25_4246 = new com.velsavia.dicom.DicomTag((short)25, (short)4246);
  public static final com.velsavia.dicom.DicomTag Tag25_4247 = new com.velsavia.dicom.DicomTag((short)25, (short)4247);
  public static final com.velsavia.dicom.DicomTag Tag25_4248 = new com.velsavia.dicom.DicomTag((short)25, (short)4248);
  public static final com.velsavia.dicom.DicomTag Tag25_4251 = new com.velsavia.dicom.DicomTag((short)25, (short)4251);
  public static final com.velsavia.dicom.DicomTag Tag25_4252 = new com.velsavia.dicom.DicomTag((short)25, (short)4252);
  public static final com.velsavia.dicom.DicomTag Tag25_4253 = new com.velsavia.dicom.DicomTag((short)25, (short)4253);
  public static final com.velsavia.dicom.DicomTag Tag25_4254 = new com.velsavia.dicom.DicomTag((short)25, (short)4254);
  public static final com.velsavia.dicom.DicomTag Tag25_4255 = new com.velsavia.dicom.DicomTag((short)25, (short)4255);
  public static final com.velsavia.dicom.DicomTag Tag25_4256 = new com.velsavia.dicom.DicomTag((short)25, (short)4256);
  public static final com.velsavia.dicom.DicomTag Tag25_4257 = new com.velsavia.dicom.DicomTag((short)25, (short)4257);
  public static final com.velsavia.dicom.DicomTag Tag25_4258 = new com.velsavia.dicom.DicomTag((short)25, (short)4258);
  public static final com.velsavia.dicom.DicomTag Tag25_4259 = new com.velsavia.dicom.DicomTag((short)25, (short)4259);
  public static final com.velsavia.dicom.DicomTag Tag25_4260 = new com.velsavia.dicom.DicomTag((short)25, (short)4260);
  public static final com.velsavia.dicom.DicomTag Tag25_4261 = new com.velsavia.dicom.DicomTag((short)25, (short)4261);
  public static final com.velsavia.dicom.DicomTag Tag25_4263 = new com.velsavia.dicom.DicomTag((short)25, (short)4263);
  public static final com.velsavia.dicom.DicomTag Tag25_4264 = new com.velsavia.dicom.DicomTag((short)25, (short)4264);
  public static final com.velsavia.dicom.DicomTag Tag25_4265 = new com.velsavia.dicom.DicomTag((short)25, (short)4265);
  public static final com.velsavia.dicom.DicomTag Tag25_4266 = new com.velsavia.dicom.DicomTag((short)25, (short)4266);
  public static final com.velsavia.dicom.DicomTag Tag25_4267 = new com.velsavia.dicom.DicomTag((short)25, (short)4267);
  public static final com.velsavia.dicom.DicomTag Tag25_4268 = new com.velsavia.dicom.DicomTag((short)25, (short)4268);
  public static final com.velsavia.dicom.DicomTag Tag25_4269 = new com.velsavia.dicom.DicomTag((short)25, (short)4269);
  public static final com.velsavia.dicom.DicomTag Tag25_4270 = new com.velsavia.dicom.DicomTag((short)25, (short)4270);
  public static final com.velsavia.dicom.DicomTag Tag25_4271 = new com.velsavia.dicom.DicomTag((short)25, (short)4271);
  public static final com.velsavia.dicom.DicomTag Tag25_4272 = new com.velsavia.dicom.DicomTag((short)25, (short)4272);
  public static final com.velsavia.dicom.DicomTag Tag25_4273 = new com.velsavia.dicom.DicomTag((short)25, (short)4273);
  public static final com.velsavia.dicom.DicomTag Tag25_4274 = new com.velsavia.dicom.DicomTag((short)25, (short)4274);
  public static final com.velsavia.dicom.DicomTag Tag25_4275 = new com.velsavia.dicom.DicomTag((short)25, (short)4275);
  public static final com.velsavia.dicom.DicomTag Tag25_4276 = new com.velsavia.dicom.DicomTag((short)25, (short)4276);
  public static final com.velsavia.dicom.DicomTag Tag25_4277 = new com.velsavia.dicom.DicomTag((short)25, (short)4277);
  public static final com.velsavia.dicom.DicomTag Tag25_4278 = new com.velsavia.dicom.DicomTag((short)25, (short)4278);
  public static final com.velsavia.dicom.DicomTag Tag25_4279 = new com.velsavia.dicom.DicomTag((short)25, (short)4279);
  public static final com.velsavia.dicom.DicomTag Tag25_4280 = new com.velsavia.dicom.DicomTag((short)25, (short)4280);
  public static final com.velsavia.dicom.DicomTag Tag25_4281 = new com.velsavia.dicom.DicomTag((short)25, (short)4281);
  public static final com.velsavia.dicom.DicomTag Tag25_4282 = new com.velsavia.dicom.DicomTag((short)25, (short)4282);
  public static final com.velsavia.dicom.DicomTag Tag25_4283 = new com.velsavia.dicom.DicomTag((short)25, (short)4283);
  public static final com.velsavia.dicom.DicomTag Tag25_4284 = new com.velsavia.dicom.DicomTag((short)25, (short)4284);
  public static final com.velsavia.dicom.DicomTag Tag25_4285 = new com.velsavia.dicom.DicomTag((short)25, (short)4285);
  public static final com.velsavia.dicom.DicomTag Tag25_4286 = new com.velsavia.dicom.DicomTag((short)25, (short)4286);
  public static final com.velsavia.dicom.DicomTag Tag25_4288 = new com.velsavia.dicom.DicomTag((short)25, (short)4288);
  public static final com.velsavia.dicom.DicomTag Tag25_4289 = new com.velsavia.dicom.DicomTag((short)25, (short)4289);
  public static final com.velsavia.dicom.DicomTag Tag25_4290 = new com.velsavia.dicom.DicomTag((short)25, (short)4290);
  public static final com.velsavia.dicom.DicomTag Tag25_4291 = new com.velsavia.dicom.DicomTag((short)25, (short)4291);
  public static final com.velsavia.dicom.DicomTag Tag25_4292 = new com.velsavia.dicom.DicomTag((short)25, (short)4292);
  public static final com.velsavia.dicom.DicomTag Tag25_4293 = new com.velsavia.dicom.DicomTag((short)25, (short)4293);
  public static final com.velsavia.dicom.DicomTag Tag25_4294 = new com.velsavia.dicom.DicomTag((short)25, (short)4294);
  public static final com.velsavia.dicom.DicomTag Tag25_4295 = new com.velsavia.dicom.DicomTag((short)25, (short)4295);
  public static final com.velsavia.dicom.DicomTag Tag25_4296 = new com.velsavia.dicom.DicomTag((short)25, (short)4296);
  public static final com.velsavia.dicom.DicomTag Tag25_4297 = new com.velsavia.dicom.DicomTag((short)25, (short)4297);
  public static final com.velsavia.dicom.DicomTag Tag25_4298 = new com.velsavia.dicom.DicomTag((short)25, (short)4298);
  public static final com.velsavia.dicom.DicomTag Tag25_4299 = new com.velsavia.dicom.DicomTag((short)25, (short)4299);
  public static final com.velsavia.dicom.DicomTag Tag25_4300 = new com.velsavia.dicom.DicomTag((short)25, (short)4300);
  public static final com.velsavia.dicom.DicomTag Tag25_4301 = new com.velsavia.dicom.DicomTag((short)25, (short)4301);
  public static final com.velsavia.dicom.DicomTag Tag25_4302 = new com.velsavia.dicom.DicomTag((short)25, (short)4302);
  public static final com.velsavia.dicom.DicomTag Tag25_4303 = new com.velsavia.dicom.DicomTag((short)25, (short)4303);
  public static final com.velsavia.dicom.DicomTag Tag25_4304 = new com.velsavia.dicom.DicomTag((short)25, (short)4304);
  public static final com.velsavia.dicom.DicomTag Tag25_4306 = new com.velsavia.dicom.DicomTag((short)25, (short)4306);
  public static final com.velsavia.dicom.DicomTag Tag25_4307 = new com.velsavia.dicom.DicomTag((short)25, (short)4307);
  public static final com.velsavia.dicom.DicomTag Tag25_4309 = new com.velsavia.dicom.DicomTag((short)25, (short)4309);
  public static final com.velsavia.dicom.DicomTag Tag25_4310 = new com.velsavia.dicom.DicomTag((short)25, (short)4310);
  public static final com.velsavia.dicom.DicomTag Tag25_4311 = new com.velsavia.dicom.DicomTag((short)25, (short)4311);
  public static final com.velsavia.dicom.DicomTag Tag25_4312 = new com.velsavia.dicom.DicomTag((short)25, (short)4312);
  public static final com.velsavia.dicom.DicomTag Tag25_4313 = new com.velsavia.dicom.DicomTag((short)25, (short)4313);
  public static final com.velsavia.dicom.DicomTag Tag25_4319 = new com.velsavia.dicom.DicomTag((short)25, (short)4319);
  public static final com.velsavia.dicom.DicomTag Tag25_4320 = new com.velsavia.dicom.DicomTag((short)25, (short)4320);
  public static final com.velsavia.dicom.DicomTag Tag25_4322 = new com.velsavia.dicom.DicomTag((short)25, (short)4322);
  public static final com.velsavia.dicom.DicomTag Tag25_4338 = new com.velsavia.dicom.DicomTag((short)25, (short)4338);
  public static final com.velsavia.dicom.DicomTag Tag25_4345 = new com.velsavia.dicom.DicomTag((short)25, (short)4345);
  /**
   * Group 33 is 0x0021. Elements 4099 to 4228 are 0x1003 to 0x1084.
   */
  public static final com.velsavia.dicom.DicomTag Tag33_16 = new com.velsavia.dicom.DicomTag((short)33, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag33_4099 = new com.velsavia.dicom.DicomTag((short)33, (short)4099);
  public static final com.velsavia.dicom.DicomTag Tag33_4101 = new com.velsavia.dicom.DicomTag((short)33, (short)4101);
  public static final com.velsavia.dicom.DicomTag Tag33_4103 = new com.velsavia.dicom.DicomTag((short)33, (short)4103);
  public static final com.velsavia.dicom.DicomTag Tag33_4120 = new com.velsavia.dicom.DicomTag((short)33, (short)4120);
  public static final com.velsavia.dicom.DicomTag Tag33_4121 = new com.velsavia.dicom.DicomTag((short)33, (short)4121);
  public static final com.velsavia.dicom.DicomTag Tag33_4128 = new com.velsavia.dicom.DicomTag((short)33, (short)4128);
  public static final com.velsavia.dicom.DicomTag Tag33_4149 = new com.velsavia.dicom.DicomTag((short)33, (short)4149);
  public static final com.velsavia.dicom.DicomTag Tag33_4150 = new com.velsavia.dicom.DicomTag((short)33, (short)4150);
  public static final com.velsavia.dicom.DicomTag Tag33_4151 = new com.velsavia.dicom.DicomTag((short)33, (short)4151);
  public static final com.velsavia.dicom.DicomTag Tag33_4175 = new com.velsavia.dicom.DicomTag((short)33, (short)4175);
  public static final com.velsavia.dicom.DicomTag Tag33_4176 = new com.velsavia.dicom.DicomTag((short)33, (short)4176);
  public static final com.velsavia.dicom.DicomTag Tag33_4177 = new com.velsavia.dicom.DicomTag((short)33, (short)4177);
  public static final com.velsavia.dicom.DicomTag Tag33_4178 = new com.velsavia.dicom.DicomTag((short)33, (short)4178);
  public static final com.velsavia.dicom.DicomTag Tag33_4179 = new com.velsavia.dicom.DicomTag((short)33, (short)4179);
  public static final com.velsavia.dicom.DicomTag Tag33_4180 = new com.velsavia.dicom.DicomTag((short)33, (short)4180);
  public static final com.velsavia.dicom.DicomTag Tag33_4181 = new com.velsavia.dicom.DicomTag((short)33, (short)4181);
  public static final com.velsavia.dicom.DicomTag Tag33_4182 = new com.velsavia.dicom.DicomTag((short)33, (short)4182);
  public static final com.velsavia.dicom.DicomTag Tag33_4183 = new com.velsavia.dicom.DicomTag((short)33, (short)4183);
  public static final com.velsavia.dicom.DicomTag Tag33_4184 = new com.velsavia.dicom.DicomTag((short)33, (short)4184);
  public static final com.velsavia.dicom.DicomTag Tag33_4185 = new com.velsavia.dicom.DicomTag((short)33, (short)4185);
  public static final com.velsavia.dicom.DicomTag Tag33_4186 = new com.velsavia.dicom.DicomTag((short)33, (short)4186);
  public static final com.velsavia.dicom.DicomTag Tag33_4187 = new com.velsavia.dicom.DicomTag((short)33, (short)4187);
  public static final com.velsavia.dicom.DicomTag Tag33_4188 = new com.velsavia.dicom.DicomTag((short)33, (short)4188);
  public static final com.velsavia.dicom.DicomTag Tag33_4189 = new com.velsavia.dicom.DicomTag((short)33, (short)4189);
  public static final com.velsavia.dicom.DicomTag Tag33_4190 = new com.velsavia.dicom.DicomTag((short)33, (short)4190);
  public static final com.velsavia.dicom.DicomTag Tag33_4191 = new com.velsavia.dicom.DicomTag((short)33, (short)4191);
  public static final com.velsavia.dicom.DicomTag Tag33_4225 = new com.velsavia.dicom.DicomTag((short)33, (short)4225);
  public static final com.velsavia.dicom.DicomTag Tag33_4226 = new com.velsavia.dicom.DicomTag((short)33, (short)4226);
  public static final com.velsavia.dicom.DicomTag Tag33_4227 = new com.velsavia.dicom.DicomTag((short)33, (short)4227);
  public static final com.velsavia.dicom.DicomTag Tag33_4228 = new com.velsavia.dicom.DicomTag((short)33, (short)4228);
  /**
   * Group 35 is 0x0023. Element 4097 is 0x1001 and 4224 is 0x1080.
   */
  public static final com.velsavia.dicom.DicomTag Tag35_16 = new com.velsavia.dicom.DicomTag((short)35, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag35_4097 = new com.velsavia.dicom.DicomTag((short)35, (short)4097);
  public static final com.velsavia.dicom.DicomTag Tag35_4098 = new com.velsavia.dicom.DicomTag((short)35, (short)4098);
  public static final com.velsavia.dicom.DicomTag Tag35_4112 = new com.velsavia.dicom.DicomTag((short)35, (short)4112);
  public static final com.velsavia.dicom.DicomTag Tag35_4176 = new com.velsavia.dicom.DicomTag((short)35, (short)4176);
  public static final com.velsavia.dicom.DicomTag Tag35_4208 = new com.velsavia.dicom.DicomTag((short)35, (short)4208);
  public static final com.velsavia.dicom.DicomTag Tag35_4212 = new com.velsavia.dicom.DicomTag((short)35, (short)4212);
  public static final com.velsavia.dicom.DicomTag Tag35_4221 = new com.velsavia.dicom.DicomTag((short)35, (short)4221);
  public static final com.velsavia.dicom.DicomTag Tag35_4224 = new com.velsavia.dicom.DicomTag((short)35, (short)4224);
  /**
   * Group 37 is 0x0025. Elements 4102 to 4123 are 0x1006 to 0x101B.
   */
  public static final com.velsavia.dicom.DicomTag Tag37_16 = new com.velsavia.dicom.DicomTag((short)37, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag37_4102 = new com.velsavia.dicom.DicomTag((short)37, (short)4102);
  public static final com.velsavia.dicom.DicomTag Tag37_4103 = new com.velsavia.dicom.DicomTag((short)37, (short)4103);
  public static final com.velsavia.dicom.DicomTag Tag37_4112 = new com.velsavia.dicom.DicomTag((short)37, (short)4112);
  public static final com.velsavia.dicom.DicomTag Tag37_4113 = new com.velsavia.dicom.DicomTag((short)37, (short)4113);
  public static final com.velsavia.dicom.DicomTag Tag37_4116 = new com.velsavia.dicom.DicomTag((short)37, (short)4116);
  public static final com.velsavia.dicom.DicomTag Tag37_4119 = new com.velsavia.dicom.DicomTag((short)37, (short)4119);
  public static final com.velsavia.dicom.DicomTag Tag37_4120 = new com.velsavia.dicom.DicomTag((short)37, (short)4120);
  public static final com.velsavia.dicom.DicomTag Tag37_4121 = new com.velsavia.dicom.DicomTag((short)37, (short)4121);
  public static final com.velsavia.dicom.DicomTag Tag37_4122 = new com.velsavia.dicom.DicomTag((short)37, (short)4122);
  public static final com.velsavia.dicom.DicomTag Tag37_4123 = new com.velsavia.dicom.DicomTag((short)37, (short)4123);
  /**
   * Group 39 is 0x0027. Elements 4102 to 4194 are 0x1006 to 0x1062.
   */
  public static final com.velsavia.dicom.DicomTag Tag39_16 = new com.velsavia.dicom.DicomTag((short)39, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag39_4102 = new com.velsavia.dicom.DicomTag((short)39, (short)4102);
  public static final com.velsavia.dicom.DicomTag Tag39_4112 = new com.velsavia.dicom.DicomTag((short)39, (short)4112);
  public static final com.velsavia.dicom.DicomTag Tag39_4144 = new com.velsavia.dicom.DicomTag((short)39, (short)4144);
  public static final com.velsavia.dicom.DicomTag Tag39_4145 = new com.velsavia.dicom.DicomTag((short)39, (short)4145);
  public static final com.velsavia.dicom.DicomTag Tag39_4146 = new com.velsavia.dicom.DicomTag((short)39, (short)4146);
  public static final com.velsavia.dicom.DicomTag Tag39_4147 = new com.velsavia.dicom.DicomTag((short)39, (short)4147);
  public static final com.velsavia.dicom.DicomTag Tag39_4149 = new com.velsavia.dicom.DicomTag((short)39, (short)4149);
  public static final com.velsavia.dicom.DicomTag Tag39_4150 = new com.velsavia.dicom.DicomTag((short)39, (short)4150);
  public static final com.velsavia.dicom.DicomTag Tag39_4160 = new com.velsavia.dicom.DicomTag((short)39, (short)4160);
  public static final com.velsavia.dicom.DicomTag Tag39_4161 = new com.velsavia.dicom.DicomTag((short)39, (short)4161);
  public static final com.velsavia.dicom.DicomTag Tag39_4162 = new com.velsavia.dicom.DicomTag((short)39, (short)4162);
  public static final com.velsavia.dicom.DicomTag Tag39_4163 = new com.velsavia.dicom.DicomTag((short)39, (short)4163);
  public static final com.velsavia.dicom.DicomTag Tag39_4164 = new com.velsavia.dicom.DicomTag((short)39, (short)4164);
  public static final com.velsavia.dicom.DicomTag Tag39_4165 = new com.velsavia.dicom.DicomTag((short)39, (short)4165);
  public static final com.velsavia.dicom.DicomTag Tag39_4166 = new com.velsavia.dicom.DicomTag((short)39, (short)4166);
  public static final com.velsavia.dicom.DicomTag Tag39_4167 = new com.velsavia.dicom.DicomTag((short)39, (short)4167);
  public static final com.velsavia.dicom.DicomTag Tag39_4168 = new com.velsavia.dicom.DicomTag((short)39, (short)4168);
  public static final com.velsavia.dicom.DicomTag Tag39_4169 = new com.velsavia.dicom.DicomTag((short)39, (short)4169);
  public static final com.velsavia.dicom.DicomTag Tag39_4170 = new com.velsavia.dicom.DicomTag((short)39, (short)4170);
  public static final com.velsavia.dicom.DicomTag Tag39_4171 = new com.velsavia.dicom.DicomTag((short)39, (short)4171);
  public static final com.velsavia.dicom.DicomTag Tag39_4172 = new com.velsavia.dicom.DicomTag((short)39, (short)4172);
  public static final com.velsavia.dicom.DicomTag Tag39_4173 = new com.velsavia.dicom.DicomTag((short)39, (short)4173);
  public static final com.velsavia.dicom.DicomTag Tag39_4192 = new com.velsavia.dicom.DicomTag((short)39, (short)4192);
  public static final com.velsavia.dicom.DicomTag Tag39_4193 = new com.velsavia.dicom.DicomTag((short)39, (short)4193);
  public static final com.velsavia.dicom.DicomTag Tag39_4194 = new com.velsavia.dicom.DicomTag((short)39, (short)4194);
  /**
   * Group 41 is 0x0029. Elements 4117 to 4149 are 0x1015 to 0x1035.
   */
  public static final com.velsavia.dicom.DicomTag Tag41_16 = new com.velsavia.dicom.DicomTag((short)41, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag41_4117 = new com.velsavia.dicom.DicomTag((short)41, (short)4117);
  public static final com.velsavia.dicom.DicomTag Tag41_4118 = new com.velsavia.dicom.DicomTag((short)41, (short)4118);
  public static final com.velsavia.dicom.DicomTag Tag41_4119 = new com.velsavia.dicom.DicomTag((short)41, (short)4119);
  public static final com.velsavia.dicom.DicomTag Tag41_4120 = new com.velsavia.dicom.DicomTag((short)41, (short)4120);
  public static final com.velsavia.dicom.DicomTag Tag41_4122 = new com.velsavia.dicom.DicomTag((short)41, (short)4122);
  public static final com.velsavia.dicom.DicomTag Tag41_4134 = new com.velsavia.dicom.DicomTag((short)41, (short)4134);
  public static final com.velsavia.dicom.DicomTag Tag41_4148 = new com.velsavia.dicom.DicomTag((short)41, (short)4148);
  public static final com.velsavia.dicom.DicomTag Tag41_4149 = new com.velsavia.dicom.DicomTag((short)41, (short)4149);
  /**
   * Group 67 is 0x0043. Elements 4097 to 4103 are 0x1001 to 0x1007. As in every small odd group
   * above, the first element is 16 (0x0010).
   */
  public static final com.velsavia.dicom.DicomTag Tag67_16 = new com.velsavia.dicom.DicomTag((short)67, (short)16);
  public static final com.velsavia.dicom.DicomTag Tag67_4097 = new com.velsavia.dicom.DicomTag((short)67, (short)4097);
  public static final com.velsavia.dicom.DicomTag Tag67_4098 = new com.velsavia.dicom.DicomTag((short)67, (short)4098);
  public static final com.velsavia.dicom.DicomTag Tag67_4099 = new com.velsavia.dicom.DicomTag((short)67, (short)4099);
  public static final com.velsavia.dicom.DicomTag Tag67_4100 = new com.velsavia.dicom.DicomTag((short)67, (short)4100);
  public static final com.velsavia.dicom.DicomTag Tag67_4101 = new com.velsavia.dicom.DicomTag((short)67, (short)4101);
  public static final com.velsavia.dicom.DicomTag Tag67_4102 = new com.velsavia.dicom.DicomTag((short)67, (short)4102);
  public static final com.velsavia.dicom.DicomTag Tag67_4103 = new com.velsavia.dicom.DicomTag((short)67, (short)4103);
}
