package com.velsavia.dicom;

import com.velsavia.io.ByteSwap;
import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.platform.ExitStatus;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.TreeSet;

/**
 * A Tag in a DICOM Message.
 */
public class DicomTag implements Comparable {
   /**
    * Size of a tag, in bytes.
    */
   final static int TAG_SIZE = 4;

   /**
    * Value of the group field for both TAG_0000_0000 and TAG_0000_0001.
    */
   final static short GROUP_ZERO = 0x0000;

   // private instance variables

   /**
    * The tag's group number. Note that this is kept as a short, but is to be used as an unsigned integer.
    */
   private final short group;

   /**
    * The tag's element number. Note that this is kept as a short, but is to be used as an unsigned integer.
    */
   private final short element;

   /**
    * Cached String representation of the tag.
    */
   private String cachedString;

   /**
    * Pool of DicomTags.
    */
   private static final TreeSet<DicomTag> pool = new TreeSet<DicomTag>();

   // Public Static final variables.

   public static final DicomTag TAG_0000_0000 = new DicomTag(GROUP_ZERO, (short) 0x0000); ///< Command Group Length Tag.
   public static final DicomTag TAG_0000_0001 = new DicomTag(GROUP_ZERO, (short) 0x0001); ///< Command Length to End Tag.
   public static final DicomTag TAG_0000_5010 = new DicomTag(GROUP_ZERO, (short) 0x5010);
   public static final DicomTag TAG_0000_5120 = new DicomTag(GROUP_ZERO, (short) 0x5120);
   public static final DicomTag TAG_0000_5140 = new DicomTag(GROUP_ZERO, (short) 0x5140);
   public static final DicomTag TAG_0000_51B0 = new DicomTag(GROUP_ZERO, (short) 0x51B0);

   public static final DicomTag Tag4_5392 = new DicomTag((short) 0x0004, (short) 0x1510);

   /**
    * read() tests lastTag against this object by identity to spot a zero tag right after the pixel
    * data.
    */
   public static final DicomTag TAG_7FE0_0010 = new DicomTag((short) 0x7FE0, (short) 0x0010); ///< Pixel data tag
   public static final DicomTag TAG_FFFE_E000 = new DicomTag((short) 0xFFFE, (short) 0xE000); ///< beginning item
   public static final DicomTag TAG_FFFE_E00D = new DicomTag((short) 0xFFFE, (short) 0xE00D); ///< end item
   public static final DicomTag TAG_FFFE_E0DD = new DicomTag((short) 0xFFFE, (short) 0xE0DD); ///< end sequence
   /**
    * Group and element are the byte-swapped halves of TAG_FFFE_E000 (0xFFFE becomes 0xFEFF, 0xE000
    * becomes 0x00E0). A start-of-item tag read in the other byte order therefore still passes
    * isDelimiter().
    */
   public static final DicomTag TAG_FEFF_00E0 = new DicomTag((short) 0xFEFF, (short) 0x00E0); ///< beginning item delimitation
   /**
    * Byte-swapped halves of TAG_FFFE_E0DD (0xFFFE becomes 0xFEFF, 0xE0DD becomes 0xDDE0).
    */
   public static final DicomTag TAG_FEFF_DDE0 = new DicomTag((short) 0xFEFF, (short) 0xDDE0); ///< end sequence delimitation

   public static final DicomTag TAG_0019_10F9 = new DicomTag((short) 0x0019, (short) 0x10F9); ///< Private tag
   public static final DicomTag TAG_0043_1008 = new DicomTag((short) 0x0043, (short) 0x1008); ///< Private tag
   public static final DicomTag TAG_0043_1009 = new DicomTag((short) 0x0043, (short) 0x1009); ///< Private tag
   public static final DicomTag TAG_0043_100A = new DicomTag((short) 0x0043, (short) 0x100A); ///< Private tag
   public static final DicomTag TAG_0043_100B = new DicomTag((short) 0x0043, (short) 0x100B); ///< Private tag
   public static final DicomTag TAG_0043_100C = new DicomTag((short) 0x0043, (short) 0x100C); ///< Private tag
   public static final DicomTag TAG_0043_100D = new DicomTag((short) 0x0043, (short) 0x100D); ///< Private tag
   public static final DicomTag TAG_0043_100E = new DicomTag((short) 0x0043, (short) 0x100E); ///< Private tag
   public static final DicomTag TAG_0043_100F = new DicomTag((short) 0x0043, (short) 0x100F); ///< Private tag
   public static final DicomTag TAG_0043_1010 = new DicomTag((short) 0x0043, (short) 0x1010); ///< Private tag
   public static final DicomTag TAG_0043_101C = new DicomTag((short) 0x0043, (short) 0x101C); ///< Private tag
   public static final DicomTag TAG_0043_101D = new DicomTag((short) 0x0043, (short) 0x101D); ///< Private tag
   public static final DicomTag TAG_0043_1028 = new DicomTag((short) 0x0043, (short) 0x1028); ///< Private tag
   public static final DicomTag TAG_0043_1029 = new DicomTag((short) 0x0043, (short) 0x1029); ///< Private tag
   public static final DicomTag TAG_0043_102A = new DicomTag((short) 0x0043, (short) 0x102A); ///< Private tag
   public static final DicomTag TAG_0043_102B = new DicomTag((short) 0x0043, (short) 0x102B); ///< Private tag
   public static final DicomTag TAG_0043_102C = new DicomTag((short) 0x0043, (short) 0x102C); ///< Private tag
   public static final DicomTag TAG_0043_102D = new DicomTag((short) 0x0043, (short) 0x102D); ///< Private tag
   public static final DicomTag TAG_0043_102E = new DicomTag((short) 0x0043, (short) 0x102E); ///< Private tag
   public static final DicomTag TAG_0043_102F = new DicomTag((short) 0x0043, (short) 0x102F); ///< Private tag
   public static final DicomTag TAG_0043_1030 = new DicomTag((short) 0x0043, (short) 0x1030); ///< Private tag
   public static final DicomTag TAG_0043_1031 = new DicomTag((short) 0x0043, (short) 0x1031); ///< Private tag
   public static final DicomTag TAG_0043_1032 = new DicomTag((short) 0x0043, (short) 0x1032); ///< Private tag
   public static final DicomTag TAG_0043_1033 = new DicomTag((short) 0x0043, (short) 0x1033); ///< Private tag
   public static final DicomTag TAG_0043_1034 = new DicomTag((short) 0x0043, (short) 0x1034); ///< Private tag
   public static final DicomTag TAG_0043_1035 = new DicomTag((short) 0x0043, (short) 0x1035); ///< Private tag
   public static final DicomTag TAG_0043_1036 = new DicomTag((short) 0x0043, (short) 0x1036); ///< Private tag
   public static final DicomTag TAG_0043_1037 = new DicomTag((short) 0x0043, (short) 0x1037); ///< Private tag
   public static final DicomTag TAG_0043_1038 = new DicomTag((short) 0x0043, (short) 0x1038); ///< Private tag
   public static final DicomTag TAG_0043_1039 = new DicomTag((short) 0x0043, (short) 0x1039); ///< Private tag
   public static final DicomTag TAG_0043_1060 = new DicomTag((short) 0x0043, (short) 0x1060); ///< Private tag
   public static final DicomTag TAG_0043_1061 = new DicomTag((short) 0x0043, (short) 0x1061); ///< Private tag
   public static final DicomTag TAG_0043_1062 = new DicomTag((short) 0x0043, (short) 0x1062); ///< Private tag
   public static final DicomTag TAG_0043_106F = new DicomTag((short) 0x0043, (short) 0x106F); ///< Private tag
   public static final DicomTag TAG_0043_1070 = new DicomTag((short) 0x0043, (short) 0x1070); ///< Private tag
   public static final DicomTag TAG_0043_1071 = new DicomTag((short) 0x0043, (short) 0x1071); ///< Private tag
   public static final DicomTag TAG_0043_1072 = new DicomTag((short) 0x0043, (short) 0x1072); ///< Private tag
   public static final DicomTag TAG_0043_1073 = new DicomTag((short) 0x0043, (short) 0x1073); ///< Private tag
   public static final DicomTag TAG_0043_1074 = new DicomTag((short) 0x0043, (short) 0x1074); ///< Private tag
   public static final DicomTag TAG_0043_1075 = new DicomTag((short) 0x0043, (short) 0x1075); ///< Private tag
   public static final DicomTag TAG_0043_1076 = new DicomTag((short) 0x0043, (short) 0x1076); ///< Private tag
   public static final DicomTag TAG_0043_1077 = new DicomTag((short) 0x0043, (short) 0x1077); ///< Private tag
   public static final DicomTag TAG_0043_1078 = new DicomTag((short) 0x0043, (short) 0x1078); ///< Private tag
   public static final DicomTag TAG_0043_1079 = new DicomTag((short) 0x0043, (short) 0x1079); ///< Private tag
   public static final DicomTag TAG_0043_107A = new DicomTag((short) 0x0043, (short) 0x107A); ///< Private tag
   public static final DicomTag TAG_0043_107B = new DicomTag((short) 0x0043, (short) 0x107B); ///< Private tag
   public static final DicomTag TAG_0043_107C = new DicomTag((short) 0x0043, (short) 0x107C); ///< Private tag
   public static final DicomTag TAG_0043_107D = new DicomTag((short) 0x0043, (short) 0x107D); ///< Private tag
   public static final DicomTag TAG_0043_107E = new DicomTag((short) 0x0043, (short) 0x107E); ///< Private tag
   public static final DicomTag TAG_0043_107F = new DicomTag((short) 0x0043, (short) 0x107F); ///< Private tag
   public static final DicomTag TAG_0043_1080 = new DicomTag((short) 0x0043, (short) 0x1080); ///< Private tag
   public static final DicomTag TAG_0043_1081 = new DicomTag((short) 0x0043, (short) 0x1081); ///< Private tag
   public static final DicomTag TAG_0043_1082 = new DicomTag((short) 0x0043, (short) 0x1082); ///< Private tag
   public static final DicomTag TAG_0043_1083 = new DicomTag((short) 0x0043, (short) 0x1083); ///< Private tag
   public static final DicomTag TAG_0043_1084 = new DicomTag((short) 0x0043, (short) 0x1084); ///< Private tag
   public static final DicomTag TAG_0043_1085 = new DicomTag((short) 0x0043, (short) 0x1085); ///< Private tag
   public static final DicomTag TAG_0043_1086 = new DicomTag((short) 0x0043, (short) 0x1086); ///< Private tag
   public static final DicomTag TAG_0043_1087 = new DicomTag((short) 0x0043, (short) 0x1087); ///< Private tag
   public static final DicomTag TAG_0043_1088 = new DicomTag((short) 0x0043, (short) 0x1088); ///< Private tag
   public static final DicomTag TAG_0043_1089 = new DicomTag((short) 0x0043, (short) 0x1089); ///< Private tag
   public static final DicomTag TAG_0043_108A = new DicomTag((short) 0x0043, (short) 0x108A); ///< Private tag
   public static final DicomTag TAG_0043_108B = new DicomTag((short) 0x0043, (short) 0x108B); ///< Private tag
   public static final DicomTag TAG_0043_108C = new DicomTag((short) 0x0043, (short) 0x108C); ///< Private tag
   public static final DicomTag TAG_0043_108D = new DicomTag((short) 0x0043, (short) 0x108D); ///< Private tag
   public static final DicomTag TAG_0043_108E = new DicomTag((short) 0x0043, (short) 0x108E); ///< Private tag
   public static final DicomTag TAG_0043_108F = new DicomTag((short) 0x0043, (short) 0x108F); ///< Private tag
   public static final DicomTag TAG_0043_1090 = new DicomTag((short) 0x0043, (short) 0x1090); ///< Private tag
   public static final DicomTag TAG_0043_1091 = new DicomTag((short) 0x0043, (short) 0x1091); ///< Private tag
   public static final DicomTag TAG_0043_1092 = new DicomTag((short) 0x0043, (short) 0x1092); ///< Private tag
   public static final DicomTag TAG_0043_1093 = new DicomTag((short) 0x0043, (short) 0x1093); ///< Private tag
   public static final DicomTag TAG_0043_1094 = new DicomTag((short) 0x0043, (short) 0x1094); ///< Private tag
   public static final DicomTag TAG_0043_1095 = new DicomTag((short) 0x0043, (short) 0x1095); ///< Private tag
   public static final DicomTag TAG_0043_1096 = new DicomTag((short) 0x0043, (short) 0x1096); ///< Private tag
   public static final DicomTag TAG_0043_1097 = new DicomTag((short) 0x0043, (short) 0x1097); ///< Private tag
   public static final DicomTag TAG_0043_1098 = new DicomTag((short) 0x0043, (short) 0x1098); ///< Private tag
   public static final DicomTag TAG_0043_1099 = new DicomTag((short) 0x0043, (short) 0x1099); ///< Private tag
   public static final DicomTag TAG_0043_109A = new DicomTag((short) 0x0043, (short) 0x109A); ///< Private tag
   public static final DicomTag TAG_0043_109B = new DicomTag((short) 0x0043, (short) 0x109B); ///< Private tag
   public static final DicomTag TAG_0043_109C = new DicomTag((short) 0x0043, (short) 0x109C); ///< Private tag
   public static final DicomTag TAG_0043_109D = new DicomTag((short) 0x0043, (short) 0x109D); ///< Private tag
   public static final DicomTag TAG_0043_109E = new DicomTag((short) 0x0043, (short) 0x109E); ///< Private tag
   public static final DicomTag TAG_0043_109F = new DicomTag((short) 0x0043, (short) 0x109F); ///< Private tag

   // group 0x2001 private tags
   public static final DicomTag TAG_2001_0010 = new DicomTag((short) 0x2001, (short) 0x0010); ///< Private creator tag
   public static final DicomTag TAG_2001_1010 = new DicomTag((short) 0x2001, (short) 0x1010); ///< Private tag
   public static final DicomTag TAG_2001_1011 = new DicomTag((short) 0x2001, (short) 0x1011); ///< Private tag
   public static final DicomTag TAG_2001_1012 = new DicomTag((short) 0x2001, (short) 0x1012); ///< Private tag
   public static final DicomTag TAG_2001_1013 = new DicomTag((short) 0x2001, (short) 0x1013); ///< Private tag
   public static final DicomTag TAG_2001_1014 = new DicomTag((short) 0x2001, (short) 0x1014); ///< Private tag
   public static final DicomTag TAG_2001_1015 = new DicomTag((short) 0x2001, (short) 0x1015); ///< Private tag
   public static final DicomTag TAG_2001_1021 = new DicomTag((short) 0x2001, (short) 0x1021); ///< Private tag
   public static final DicomTag TAG_2001_1031 = new DicomTag((short) 0x2001, (short) 0x1031); ///< Private tag
   public static final DicomTag TAG_2001_1041 = new DicomTag((short) 0x2001, (short) 0x1041); ///< Private tag
   public static final DicomTag TAG_2001_1051 = new DicomTag((short) 0x2001, (short) 0x1051); ///< Private tag
   public static final DicomTag TAG_2001_1060 = new DicomTag((short) 0x2001, (short) 0x1060); ///< Private tag
   public static final DicomTag TAG_2001_1061 = new DicomTag((short) 0x2001, (short) 0x1061); ///< Private tag
   public static final DicomTag TAG_2001_1071 = new DicomTag((short) 0x2001, (short) 0x1071); ///< Private tag
   public static final DicomTag TAG_2001_1072 = new DicomTag((short) 0x2001, (short) 0x1072); ///< Private tag
   public static final DicomTag TAG_2001_1073 = new DicomTag((short) 0x2001, (short) 0x1073); ///< Private tag
   public static final DicomTag TAG_2001_1080 = new DicomTag((short) 0x2001, (short) 0x1080); ///< Private tag
   public static final DicomTag TAG_2001_1081 = new DicomTag((short) 0x2001, (short) 0x1081); ///< Private tag
   public static final DicomTag TAG_2001_1086 = new DicomTag((short) 0x2001, (short) 0x1086); ///< Private tag
   public static final DicomTag TAG_2001_108A = new DicomTag((short) 0x2001, (short) 0x108A); ///< Private tag
   public static final DicomTag TAG_2001_108B = new DicomTag((short) 0x2001, (short) 0x108B); ///< Private tag
   public static final DicomTag TAG_2001_10A0 = new DicomTag((short) 0x2001, (short) 0x10A0); ///< Private tag
   public static final DicomTag TAG_2001_10A1 = new DicomTag((short) 0x2001, (short) 0x10A1); ///< Private tag
   public static final DicomTag TAG_2001_10A2 = new DicomTag((short) 0x2001, (short) 0x10A2); ///< Private tag
   public static final DicomTag TAG_2001_10B0 = new DicomTag((short) 0x2001, (short) 0x10B0); ///< Private tag
   public static final DicomTag TAG_2001_10C0 = new DicomTag((short) 0x2001, (short) 0x10C0); ///< Private tag

   // group 0x7001 private tags
   public static final DicomTag TAG_7001_0010 = new DicomTag((short) 0x7001, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_7001_1001 = new DicomTag((short) 0x7001, (short) 0x1001); ///< Private tag
   public static final DicomTag TAG_7001_1002 = new DicomTag((short) 0x7001, (short) 0x1002); ///< Private tag
   public static final DicomTag TAG_7001_1003 = new DicomTag((short) 0x7001, (short) 0x1003); ///< Private tag
   public static final DicomTag TAG_7001_1004 = new DicomTag((short) 0x7001, (short) 0x1004); ///< Private tag
   public static final DicomTag TAG_7001_1005 = new DicomTag((short) 0x7001, (short) 0x1005); ///< Private tag
   public static final DicomTag TAG_7001_1006 = new DicomTag((short) 0x7001, (short) 0x1006); ///< Private tag
   public static final DicomTag TAG_7001_1007 = new DicomTag((short) 0x7001, (short) 0x1007); ///< Private tag
   public static final DicomTag TAG_7001_1008 = new DicomTag((short) 0x7001, (short) 0x1008); ///< Private tag
   public static final DicomTag TAG_7001_1009 = new DicomTag((short) 0x7001, (short) 0x1009); ///< Private tag
   public static final DicomTag TAG_7001_100A = new DicomTag((short) 0x7001, (short) 0x100A); ///< Private tag
   public static final DicomTag TAG_7001_100B = new DicomTag((short) 0x7001, (short) 0x100B); ///< Private tag

   // group 0x0051 private tags
   public static final DicomTag TAG_0051_0010 = new DicomTag((short) 0x0051, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_0051_1001 = new DicomTag((short) 0x0051, (short) 0x1001); ///< Private tag
   public static final DicomTag TAG_0051_1002 = new DicomTag((short) 0x0051, (short) 0x1002); ///< Private tag
   public static final DicomTag TAG_0051_1003 = new DicomTag((short) 0x0051, (short) 0x1003); ///< Private tag
   public static final DicomTag TAG_0051_1004 = new DicomTag((short) 0x0051, (short) 0x1004); ///< Private tag
   public static final DicomTag TAG_0051_1005 = new DicomTag((short) 0x0051, (short) 0x1005); ///< Private tag
   public static final DicomTag TAG_0051_1006 = new DicomTag((short) 0x0051, (short) 0x1006); ///< Private tag
   public static final DicomTag TAG_0051_1007 = new DicomTag((short) 0x0051, (short) 0x1007); ///< Private tag
   public static final DicomTag TAG_0051_1008 = new DicomTag((short) 0x0051, (short) 0x1008); ///< Private tag
   public static final DicomTag TAG_0051_1009 = new DicomTag((short) 0x0051, (short) 0x1009); ///< Private tag
   public static final DicomTag TAG_0051_100A = new DicomTag((short) 0x0051, (short) 0x100A); ///< Private tag
   public static final DicomTag TAG_0051_100B = new DicomTag((short) 0x0051, (short) 0x100B); ///< Private tag
   public static final DicomTag TAG_0051_100C = new DicomTag((short) 0x0051, (short) 0x100C); ///< Private tag

   // group 0x07A1 private tag
   public static final DicomTag TAG_07A1_100A = new DicomTag((short) 0x07A1, (short) 0x100A); ///< Private tag

   // group 0x0029 private tags
   public static final DicomTag TAG_0029_0010 = new DicomTag((short) 0x0029, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_0029_1052 = new DicomTag((short) 0x0029, (short) 0x1052); ///< Private tag
   public static final DicomTag TAG_0029_1053 = new DicomTag((short) 0x0029, (short) 0x1053); ///< Private tag

   // further group 0x2001 private tags
   public static final DicomTag TAG_2001_00102 = new DicomTag((short) 0x2001, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_2001_0090 = new DicomTag((short) 0x2001, (short) 0x0090); ///< Private tag
   public static final DicomTag TAG_2001_1001 = new DicomTag((short) 0x2001, (short) 0x1001); ///< Private tag
   public static final DicomTag TAG_2001_1002 = new DicomTag((short) 0x2001, (short) 0x1002); ///< Private tag
   public static final DicomTag TAG_2001_1003 = new DicomTag((short) 0x2001, (short) 0x1003); ///< Private tag
   public static final DicomTag TAG_2001_1004 = new DicomTag((short) 0x2001, (short) 0x1004); ///< Private tag
   public static final DicomTag TAG_2001_1006 = new DicomTag((short) 0x2001, (short) 0x1006); ///< Private tag
   public static final DicomTag TAG_2001_1007 = new DicomTag((short) 0x2001, (short) 0x1007); ///< Private tag
   public static final DicomTag TAG_2001_1008 = new DicomTag((short) 0x2001, (short) 0x1008); ///< Private tag
   public static final DicomTag TAG_2001_1009 = new DicomTag((short) 0x2001, (short) 0x1009); ///< Private tag
   public static final DicomTag TAG_2001_100A = new DicomTag((short) 0x2001, (short) 0x100A); ///< Private tag
   public static final DicomTag TAG_2001_10112 = new DicomTag((short) 0x2001, (short) 0x1011); ///< Private tag
   public static final DicomTag TAG_2001_10122 = new DicomTag((short) 0x2001, (short) 0x1012); ///< Private tag
   public static final DicomTag TAG_2001_10132 = new DicomTag((short) 0x2001, (short) 0x1013); ///< Private tag
   public static final DicomTag TAG_2001_10142 = new DicomTag((short) 0x2001, (short) 0x1014); ///< Private tag
   public static final DicomTag TAG_2001_10152 = new DicomTag((short) 0x2001, (short) 0x1015); ///< Private tag
   public static final DicomTag TAG_2001_1016 = new DicomTag((short) 0x2001, (short) 0x1016); ///< Private tag
   public static final DicomTag TAG_2001_1017 = new DicomTag((short) 0x2001, (short) 0x1017); ///< Private tag
   public static final DicomTag TAG_2001_1018 = new DicomTag((short) 0x2001, (short) 0x1018); ///< Private tag
   public static final DicomTag TAG_2001_1019 = new DicomTag((short) 0x2001, (short) 0x1019); ///< Private tag
   public static final DicomTag TAG_2001_101A = new DicomTag((short) 0x2001, (short) 0x101A); ///< Private tag
   public static final DicomTag TAG_2001_101B = new DicomTag((short) 0x2001, (short) 0x101B); ///< Private tag
   public static final DicomTag TAG_2001_101C = new DicomTag((short) 0x2001, (short) 0x101C); ///< Private tag
   public static final DicomTag TAG_2001_101D = new DicomTag((short) 0x2001, (short) 0x101D); ///< Private tag
   public static final DicomTag TAG_2001_101F = new DicomTag((short) 0x2001, (short) 0x101F); ///< Private tag
   public static final DicomTag TAG_2001_1020 = new DicomTag((short) 0x2001, (short) 0x1020); ///< Private tag
   public static final DicomTag TAG_2001_10212 = new DicomTag((short) 0x2001, (short) 0x1021); ///< Private tag
   public static final DicomTag TAG_2001_1022 = new DicomTag((short) 0x2001, (short) 0x1022); ///< Private tag
   public static final DicomTag TAG_2001_1023 = new DicomTag((short) 0x2001, (short) 0x1023); ///< Private tag
   public static final DicomTag TAG_2001_1024 = new DicomTag((short) 0x2001, (short) 0x1024); ///< Private tag
   public static final DicomTag TAG_2001_1025 = new DicomTag((short) 0x2001, (short) 0x1025); ///< Private tag
   public static final DicomTag TAG_2001_1026 = new DicomTag((short) 0x2001, (short) 0x1026); ///< Private tag
   public static final DicomTag TAG_2001_102D = new DicomTag((short) 0x2001, (short) 0x102D); ///< Private tag
   public static final DicomTag TAG_2001_1032 = new DicomTag((short) 0x2001, (short) 0x1032); ///< Private tag
   public static final DicomTag TAG_2001_1033 = new DicomTag((short) 0x2001, (short) 0x1033); ///< Private tag
   public static final DicomTag TAG_2001_1035 = new DicomTag((short) 0x2001, (short) 0x1035); ///< Private tag
   public static final DicomTag TAG_2001_1036 = new DicomTag((short) 0x2001, (short) 0x1036); ///< Private tag
   public static final DicomTag TAG_2001_1058 = new DicomTag((short) 0x2001, (short) 0x1058); ///< Private tag
   public static final DicomTag TAG_2001_105F = new DicomTag((short) 0x2001, (short) 0x105F); ///< Private tag
   public static final DicomTag TAG_2001_10602 = new DicomTag((short) 0x2001, (short) 0x1060); ///< Private tag
   public static final DicomTag TAG_2001_10612 = new DicomTag((short) 0x2001, (short) 0x1061); ///< Private tag
   public static final DicomTag TAG_2001_1062 = new DicomTag((short) 0x2001, (short) 0x1062); ///< Private tag
   public static final DicomTag TAG_2001_1063 = new DicomTag((short) 0x2001, (short) 0x1063); ///< Private tag
   public static final DicomTag TAG_2001_1067 = new DicomTag((short) 0x2001, (short) 0x1067); ///< Private tag
   public static final DicomTag TAG_2001_1077 = new DicomTag((short) 0x2001, (short) 0x1077); ///< Private tag
   public static final DicomTag TAG_2001_107B = new DicomTag((short) 0x2001, (short) 0x107B); ///< Private tag
   public static final DicomTag TAG_2001_10812 = new DicomTag((short) 0x2001, (short) 0x1081); ///< Private tag
   public static final DicomTag TAG_2001_109F = new DicomTag((short) 0x2001, (short) 0x109F); ///< Private tag
   public static final DicomTag TAG_2001_10A12 = new DicomTag((short) 0x2001, (short) 0x10A1); ///< Private tag
   public static final DicomTag TAG_2001_10F1 = new DicomTag((short) 0x2001, (short) 0x10F1); ///< Private tag
   public static final DicomTag TAG_2001_10F2 = new DicomTag((short) 0x2001, (short) 0x10F2); ///< Private tag

   // group 0x2005 private tags
   public static final DicomTag TAG_2005_0010 = new DicomTag((short) 0x2005, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_2005_0013 = new DicomTag((short) 0x2005, (short) 0x0013); ///< Private tag
   public static final DicomTag TAG_2005_0014 = new DicomTag((short) 0x2005, (short) 0x0014); ///< Private tag
   public static final DicomTag TAG_2005_100D = new DicomTag((short) 0x2005, (short) 0x100D); ///< Private tag
   public static final DicomTag TAG_2005_100E = new DicomTag((short) 0x2005, (short) 0x100E); ///< Private tag
   public static final DicomTag TAG_2005_101E = new DicomTag((short) 0x2005, (short) 0x101E); ///< Private tag
   public static final DicomTag TAG_2005_101F = new DicomTag((short) 0x2005, (short) 0x101F); ///< Private tag
   public static final DicomTag TAG_2005_1020 = new DicomTag((short) 0x2005, (short) 0x1020); ///< Private tag
   public static final DicomTag TAG_2005_10A1 = new DicomTag((short) 0x2005, (short) 0x10A1); ///< Private tag
   public static final DicomTag TAG_2005_10B0 = new DicomTag((short) 0x2005, (short) 0x10B0); ///< Private tag
   public static final DicomTag TAG_2005_10B1 = new DicomTag((short) 0x2005, (short) 0x10B1); ///< Private tag
   public static final DicomTag TAG_2005_10B2 = new DicomTag((short) 0x2005, (short) 0x10B2); ///< Private tag
   public static final DicomTag TAG_2005_140F = new DicomTag((short) 0x2005, (short) 0x140F); ///< Private tag

   // further group 0x0029 private tags
   public static final DicomTag TAG_0029_00102 = new DicomTag((short) 0x0029, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_0029_0011 = new DicomTag((short) 0x0029, (short) 0x0011); ///< Private tag
   public static final DicomTag TAG_0029_1008 = new DicomTag((short) 0x0029, (short) 0x1008); ///< Private tag
   public static final DicomTag TAG_0029_1009 = new DicomTag((short) 0x0029, (short) 0x1009); ///< Private tag
   public static final DicomTag TAG_0029_1010 = new DicomTag((short) 0x0029, (short) 0x1010); ///< Private tag
   public static final DicomTag TAG_0029_1011 = new DicomTag((short) 0x0029, (short) 0x1011); ///< Private tag
   public static final DicomTag TAG_0029_1018 = new DicomTag((short) 0x0029, (short) 0x1018); ///< Private tag
   public static final DicomTag TAG_0029_1019 = new DicomTag((short) 0x0029, (short) 0x1019); ///< Private tag
   public static final DicomTag TAG_0029_1020 = new DicomTag((short) 0x0029, (short) 0x1020); ///< Private tag

   // group 0x0CAF private tags
   public static final DicomTag TAG_0CAF_0010 = new DicomTag((short) 0x0CAF, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_0CAF_1001 = new DicomTag((short) 0x0CAF, (short) 0x1001); ///< Private tag
   public static final DicomTag TAG_0CAF_1011 = new DicomTag((short) 0x0CAF, (short) 0x1011); ///< Private tag
   public static final DicomTag TAG_0CAF_1021 = new DicomTag((short) 0x0CAF, (short) 0x1021); ///< Private tag
   public static final DicomTag TAG_0CAF_1041 = new DicomTag((short) 0x0CAF, (short) 0x1041); ///< Private tag
   public static final DicomTag TAG_0CAF_1051 = new DicomTag((short) 0x0CAF, (short) 0x1051); ///< Private tag
   public static final DicomTag TAG_0CAF_1061 = new DicomTag((short) 0x0CAF, (short) 0x1061); ///< Private tag
   public static final DicomTag TAG_0CAF_1063 = new DicomTag((short) 0x0CAF, (short) 0x1063); ///< Private tag
   public static final DicomTag TAG_0CAF_1065 = new DicomTag((short) 0x0CAF, (short) 0x1065); ///< Private tag
   public static final DicomTag TAG_0CAF_1067 = new DicomTag((short) 0x0CAF, (short) 0x1067); ///< Private tag
   public static final DicomTag TAG_0CAF_1071 = new DicomTag((short) 0x0CAF, (short) 0x1071); ///< Private tag

   /**
    * Gets a DicomTag from the pool given the group and element values. If there is a DicomTag with this group/element
    * available in the pool, it is returned, otherwise a new DicomTag is created and returned.
    *
    * @param group   the group number.
    * @param element the element number.
    */
   static DicomTag of(short group, short element) {
      // Building the lookup tag already adds it to the pool when no equal tag is there, so an
      // equal tag is always present by the time floor() runs.
      final DicomTag lookup = new DicomTag(group, element);
      DicomTag result;
      synchronized(pool) {
         // floor() returns the greatest pooled tag not above the lookup, which is the equal one:
         // the earlier pooled instance if there was one, otherwise the lookup itself. Every tag
         // returned from here is the pooled object for its group and element, which is what lets
         // read() and isDelimiter() compare tags with ==.
         result = pool.floor(lookup);
      }
      return result;
   }

   /**
    * Private constructor of a Tag with the specified group and element numbers. The newly constructed DicomTag is
    * added to the pool if it is not already there.
    *
    * @param group   the group number.
    * @param element the element number.
    */
   private DicomTag(short group, short element) {
      this.group = group;
      this.element = element;
      // The static constants are built while the class initializes, so the pool field has to stay
      // declared above them or it would still be null here. Only the first tag made for a given
      // group and element goes into the pool; any later equal object is left out of it.
      if (!pool.contains(this)) {
         pool.add(this);
      }
   }

   /**
    * Returns a Tag whose group is that of the DicomElement's tag, and whose element combines the DicomElement's tag
    * element (shifted up by 8 bits) with the low byte of the element of the given DicomTag.
    *
    * @param dicomElement the DicomElement to obtain the group and the upper element bits from.
    * @param tag          the DicomTag to obtain the low byte of the element field from.
    */
   static DicomTag fromDataElement(DicomElement dicomElement, DicomTag tag) {
      // The element is shifted up 8 bits and the result is cut to 16, so only its low byte
      // survives. For example, element 0x0010 with a tag element of 0x1052 gives (0x0010 << 8) |
      // 0x52 = 0x1052.
      return DicomTag.of((short) (dicomElement.tag.group() & 0xffff),
                         (short) (((dicomElement.tag.element() & 0xffff) << 8) | (tag.element() & 0xff)));
   }


   /**
    * Reads a Tag from a PushbackInputStream.
    *
    * @param in        the PushbackInputStream to read from.
    * @param byteOrder the byte order of the data in the stream.
    * @throws DicomException  if an error occurs which should terminate the parsing of the stream.
    * @throws java.io.EOFException if the end of stream has been reached so there is no more data to read.
    */
   static DicomTag read(PushbackInputStream in,
                        ByteOrder byteOrder)
           throws DicomException,
                  FileMetaException,
                  EOFException {
      return read(in, byteOrder, null, null);
   }

   /**
    * Reads a Tag from a PushbackInputStream.
    *
    * @param in        the PushbackInputStream to read from.
    * @param byteOrder the byte order of the data in the stream.
    * @param lastTag   value of last tag previously read.
    * @param stopAfter stop after this tag (if null, do not stop).
    * @throws DicomException  if an error occurs which should terminate the parsing of the stream.
    * @throws java.io.EOFException if the end of stream has been reached so there is no more data to read.
    */
   static DicomTag read(PushbackInputStream in,
                        ByteOrder byteOrder,
                        DicomTag lastTag,
                        DicomTag stopAfter)
           throws DicomException,
                  FileMetaException,
                  EOFException {
      short newGrp;
      short newEl;
      try {
         newGrp = (short) (Input.UShort(in, byteOrder) & 0xffff);
      } catch (EOFException e) {
         throw e;
      } catch (IOException e) {
         throw new FileMetaException("I/O error reading DCM Tag: " + e.getMessage());
      }
      // Only an end of stream before the group bytes reaches the caller as EOFException.
      // EOFException is an IOException, so running out after the group has been read becomes a
      // FileMetaException.
      try {
         newEl = (short) (Input.UShort(in, byteOrder) & 0xffff);
      } catch (IOException e) {
         throw new FileMetaException("I/O error reading DCM Tag: " + e.getMessage());
      }
      DicomTag newTag = DicomTag.of(newGrp, newEl);

      // For example, last tag (0x0029, 0x1010) then new group 0x0030: 0x29 <= 0x30, so the order
      // check is skipped. With new group 0x0028 it is not skipped, because 0x29 > 0x28. A new tag
      // equal to lastTag also enters this block unless that exemption applies.
      if (((lastTag != null && lastTag.compareWith(newTag) >= 0) ||
           (stopAfter != null && newTag.compareWith(stopAfter) > 0)) &&
              !(lastTag != null &&
                (lastTag.group() & 1) == 1 &&
                (lastTag.group() & 0xff) <= newGrp)) {
         // Skip this check if the last Tag was private and the low byte of its group does not exceed the new group.
         // A tag <0x0000, 0x0000> right after the pixel data tag means the file is truncated.
         // The tag group 0x0002, element 0x0013 is also let through.
         if (lastTag != null &&
             lastTag == DicomTag.TAG_7FE0_0010 &&
             newGrp == 0 &&
             newEl == 0) {
            // The identity test against TAG_7FE0_0010 holds because lastTag normally comes from a
            // previous read(), and read() returns pooled tags.
            throw new DicomException("tag " + newTag.toString() + " found after pixel data; truncating");
         } else {
            // (0x0002, 0x0013) is returned whatever its order relative to lastTag or stopAfter,
            // and nothing is pushed back for it.
            if (!(newGrp == (short) 0x0002 && newEl == (short) 0x0013)) {
               // We are out of tag order, or just got the stopping tag, so we push back the tag.
               byte[] gbytes = new byte[2];
               // The bytes are laid out most significant first and then put into the stream's
               // order. Unreading them then restores the four bytes exactly as they were read.
               gbytes[0] = (byte) ((newGrp >> 8) & 0xff);
               gbytes[1] = (byte) (newGrp & 0xff);
               byte[] ebytes = new byte[2];
               ebytes[0] = (byte) ((newEl >> 8) & 0xff);
               ebytes[1] = (byte) (newEl & 0xff);
               // swap bytes to the given byte order:
               ByteSwap.swapBytes(gbytes, byteOrder);
               ByteSwap.swapBytes(ebytes, byteOrder);
               try {
                  // Pushback is last in, first out, so the element goes back before the group; the
                  // next read sees the group first. The stream's pushback buffer needs room for
                  // four bytes, or unread throws and this becomes a FileMetaException.
                  in.unread(ebytes);
                  in.unread(gbytes);
               } catch (IOException e) {
                  throw new FileMetaException("unexpected I/O error during pushback UShort: " + e.getMessage());
               }
               // Every path that pushed the tag back ends in one of these three throws, because
               // reaching here means lastTag >= newTag or newTag is past stopAfter. The caller is
               // left with the stream positioned at this tag. Out-of-order is reported before
               // duplicate, and both before stop-after.
               if (lastTag != null && lastTag.compareWith(newTag) > 0) {
                  throw new FileMetaException("element out of order");
               }
               if (lastTag != null && lastTag.compareWith(newTag) == 0) {
                  throw new FileMetaException("duplicate element, Tag " + newTag.toString());
               }
               if (stopAfter != null && newTag.compareWith(stopAfter) > 0) {
                  throw new DicomException("stop-after tag exceeded");
               }
            }
         }
      }
      // The tag returned is the pooled instance from of().
      return newTag;
   }

   /**
    * Returns a Tag, built from the first four bytes of the specified byte[], with the given byteOrder in it.
    *
    * @param buffer    the byte[] to construct the Tag from, if it is long enough (4 or more bytes).
    * @param byteOrder the byte order to assume for the data.
    * @throws FileMetaException if the buffer is not long enough.
    */
   static DicomTag fromBytes(byte[] buffer, ByteOrder byteOrder)
           throws FileMetaException {
      // An empty or short buffer is rejected here. Bytes after the first four are ignored.
      if (buffer.length < DicomTag.TAG_SIZE) {
         throw new FileMetaException("cannot make a Tag from " + buffer.length + " bytes");
      }
      short grp;
      short el;
      byte[] shortBuf = new byte[2];
      // Bytes 0 and 1 hold the group, and bytes 2 and 3 hold the element, each in the given byte
      // order.
      shortBuf[0] = buffer[0];
      shortBuf[1] = buffer[1];
      grp = (short) (ByteSwap.UShort(shortBuf, byteOrder) & 0xffff); // limit to 16 bits
      shortBuf[0] = buffer[2];
      shortBuf[1] = buffer[3];
      el = (short) (ByteSwap.UShort(shortBuf, byteOrder) & 0xffff); // limit to 16 bits

      return DicomTag.of(grp, el);
   }

   /**
    * Constructs a Tag from a String representation.
    *
    * @param s the String to construct the Tag from.
    * @return a DicomTag
    * @throws InstantiationException if couldn't get a Tag from the String.
    */
   public static DicomTag parse(String s)
           throws InstantiationException {
      short grp;
      short el;
      // This accepts the form that toString() writes, e.g. "<0x0029, 0x1010>", and text may come
      // before or after it. The first "<0x", first ", 0x" and first ">" must occur in that order;
      // otherwise an InstantiationException is thrown.
      int i = s.indexOf("<0x");
      int c = s.indexOf(", 0x");
      int j = s.indexOf(">");
      if (i >= 0 && c > i && j > c) {
         // Digits that are not hexadecimal make Integer.parseInt throw NumberFormatException, not
         // InstantiationException. Upper and lower case digits are both accepted.
         int igrp = Integer.parseInt(s.substring(i + "<0x".length(), c), 16);
         // Values above 0xFFFF keep only their low 16 bits, e.g. 0x12345 becomes 0x2345.
         grp = (short) (igrp & 0xffff);
         int iel = Integer.parseInt(s.substring(c + ", 0x".length(), j), 16);
         el = (short) (iel & 0xffff);
         return DicomTag.of(grp, el);
      } else {
         throw new InstantiationException("couldn't get Tag from " + s);
      }
   }

   /**
    * Writes the Tag's contents (four bytes) to an OutputStream.
    *
    * @param out the OutputStream to write to.
    * @param ts  the Transfer Syntax to write in.
    * @return the number of bytes written.
    * @throws IOException if there is an I/O error writing to the OutputStream.
    */
   long write(OutputStream out, Uid ts) throws IOException {
      return write(out, ts.getByteOrder());
   }

   /**
    * Writes the Tag's contents (four bytes) to an OutputStream.
    *
    * @param out       the OutputStream to write to.
    * @param byteOrder the byte order to write in.
    * @return the number of bytes written.
    * @throws IOException if there is an I/O error writing to the OutputStream.
    */
   long write(OutputStream out, ByteOrder byteOrder) throws IOException {
      // The group is written before the element, matching the order read() and fromBytes() expect.
      // The count is the sum of what Output.UShort reports for the two fields.
      long nBytesWritten = Output.UShort(this.group, out, byteOrder);
      nBytesWritten += Output.UShort(this.element, out, byteOrder);
      return nBytesWritten;
   }

   /**
    * Returns the group number for this Tag.
    *
    * @return the group number.
    */
   int group() {return (this.group & 0xffff);}

   /**
    * Returns the element number for this Tag.
    *
    * @return the element number.
    */
   int element() {return (this.element & 0xffff);}

   /**
    * Returns true if the group number is a reserved number for private tags (odd number).
    */
   public boolean isPrivate() {
      return isPrivateGroup(this);
   }

   /**
    * Returns true if the group number is a reserved number for private tags (odd number).
    */
   public static boolean isPrivateGroup(DicomTag dcmTag) {
      // Group 0x8000 and above is negative as a short, and an odd negative value gives remainder
      // -1. That is why the test is != 0 rather than == 1; e.g. 0xFFFF is -1 and -1 % 2 = -1, so
      // it counts as private.
      return (dcmTag.group % 2) != 0;
   }

   /**
    * Returns true if the tag is a Delimiter tag.
    *
    * @return true if the tag is a Delimiter tag.
    */
   boolean isDelimiter() {
      // Identity tests, which only match pooled instances such as those from of() and read(). An
      // equal tag built any other way, such as a duplicate constant, would not match.
      return (this == TAG_FFFE_E000 ||
              this == TAG_FEFF_00E0 ||
              this == TAG_FFFE_E00D ||
              this == TAG_FFFE_E0DD ||
              this == TAG_FEFF_DDE0);
   }

   /**
    * Obtains a hash code for this object.
    *
    * @return a hash code built from the group (upper 16 bits) and element (lower 16 bits).
    */
   public int hashCode() {
      // Packs both 16-bit values, so distinct tags give distinct hashes and equal tags give equal
      // hashes. For example, (0x0029, 0x1010) gives 0x00291010. Groups of 0x8000 and above give a
      // negative hash.
      return ((this.group & 0xffff) << 16) | (this.element & 0xffff);
   }

   /**
    * Compares this Tag with another DicomTag for order.  Returns -ve, 0 or +ve integer if this object is less than,
    * equal to, or greater than the Object argument.
    *
    * @param other the other DicomTag to compare with.
    */
   public int compareWith(DicomTag other) {
      // Both fields are widened to 0..0xFFFF before subtracting, so the difference stays within
      // -65535..65535 and cannot overflow. For example, (0x0029, 0x1010) against (0x0029, 0x1008)
      // gives 8, and group 0xFFFE sorts above group 0x0002.
      if (this.group == other.group) {
         // equal groups, compare by element
         return (this.element & 0xffff) - (other.element & 0xffff);
      }
      // compare by group
      return (this.group & 0xffff) - (other.group & 0xffff);
   }

   /**
    * Tests for equality with another DicomTag.
    *
    * @param obj the object to compare with this one.
    * @return true if the object is equal to this one, false otherwise.
    */
   public boolean equals(Object obj) {
      if (obj instanceof DicomTag) {
         // Equality agrees with compareWith() and hashCode(), which the TreeSet pool relies on to
         // find a tag's equal.
         return this.compareWith((DicomTag) obj) == 0;
      } else {
         return false;
      }
   }

   /**
    * Returns a String version of the DicomTag in the form "<0xNNNN, 0xNNNN>".
    */
   public String toString() {
      // The string is built once per object and reused on later calls.
      if (this.cachedString == null) {
         StringBuilder buffer = new StringBuilder();
         buffer.append("<");
         buffer.append(DicomTag.hexOf(this.group));
         buffer.append(", ");
         buffer.append(DicomTag.hexOf(this.element));
         buffer.append(">");
         this.cachedString = buffer.toString();
      }
      return this.cachedString;
   }

   /**
    * Returns a String version of the short parameter in the form "0xNNNN".
    */
   static String hexOf(short i) {
      // The short is widened unsigned first, so 0xFFFE prints as "0xfffe" rather than as a
      // negative number.
      int ii = i & 0xffff;
      return toHex(ii);
   }

   /**
    * Returns a String version of the int parameter in the form "0xNNNN".
    */
   public static String toHex(int i) {
      if (i == 0) {
         return "0x0000";
      } else {
         StringBuilder buffer = new StringBuilder();
         String s = Integer.toString(i, 16);
         // This pads to four hex digits, e.g. 26 gives "0x001a". Digits are lower case, and
         // parse() reads them back. Values above 0xFFFF fall to the default case and print all
         // their digits without padding.
         switch (4 - s.length()) {
            case 3:
               buffer.append("0x000");
               buffer.append(s);
               break;
            case 2:
               buffer.append("0x00");
               buffer.append(s);
               break;
            case 1:
               buffer.append("0x0");
               buffer.append(s);
               break;
            default:
               buffer.append("0x");
               buffer.append(s);
               break;
         }
         return buffer.toString();
      }
   }

   /**
    * Unit testing.
    */
   public static void main(String[] args) {
      // The array has one slot per manufacturer and may hold nulls where no dictionary is
      // returned. Null slots are skipped during lookup.
      DicomDictionary[] dicomDictionaries = new DicomDictionary[Manufacturer.values().length];
      int dictCount = 0;
      for (Manufacturer manufacturer : Manufacturer.values()) {
         dicomDictionaries[dictCount] = DicomDictionary.forManufacturer(manufacturer);
         if (dicomDictionaries[dictCount] != null) {
            System.out.println("Using dictionary for manufacturer " + manufacturer);
         } else {
            System.out.println("Dictionary for manufacturer " + manufacturer + " is empty.");
         }
         dictCount++;
      }
      System.out.println("Testing " + DicomTag.class.getName());
      try { // test that all the public Tags of this class are found in a dictionary:
         // getFields() returns only public fields, including static ones. Every public field here
         // must be a DicomTag, or the cast below throws and the test fails.
         Field[] tagFields = DicomTag.class.getFields();
         for (Field tagField : tagFields) {
            // look up each tag in the dictionaries (some pseudo tags are not in DICOM, so don't count these)
            DicomTag theTag = (DicomTag) tagField.get(DicomTag.of((short) 0x0000, (short) 0x0000));
            DicomTagDescriptor tagDescriptor = null;
            // These three are left out of the lookup, so no dictionary needs to hold them for the
            // test to pass.
            if (!(theTag == TAG_FEFF_00E0 ||
                  theTag == TAG_FEFF_DDE0 ||
                  theTag == TAG_07A1_100A)) {
               System.out.print("Looking up " + theTag + " in dictionary: ");
               // The search stops at the first dictionary holding a descriptor for the tag.
               for (DicomDictionary dicomDictionary : dicomDictionaries) {
                  if (dicomDictionary != null) {
                     tagDescriptor = dicomDictionary.lookup(theTag);
                     if (tagDescriptor != null) {
                        break; // from for loop
                     }
                  }
               }
               if (tagDescriptor != null) {
                  System.out.println(" => " + tagDescriptor);
               } else {
                  System.out.println("could not find tag " + theTag + " in any dictionary.");
                  System.out.println(DicomTag.class.getName() + " *** FAILED ***");
                  // A single public tag missing from every dictionary ends the run with the
                  // unit-test failure status.
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(DicomTag.class.getName() + " *** FAILED ***");
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      System.out.println(DicomTag.class.getName() + " *** PASSED ***");
   }

   /**
    * Compares this Tag with another DicomTag for order, using compareWith().
    *
    * @param other the other DicomTag to compare this one to.
    */
   public int compareTo(Object other) {
      // A null argument or one that is not a DicomTag throws rather than returning an order.
      return this.compareWith((DicomTag) other);
   }

}
