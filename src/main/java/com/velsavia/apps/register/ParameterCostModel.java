/*
 * Defines a penalty on how far a transform's parameters stray from a reference transform. Static
 * getter and setter pairs store each limit in Preferences as an on/off flag plus an integer, with
 * translation, scale and shear in percent and rotation in degrees. The constructor reads those
 * values from a fixed user node and converts them to fractions or radians, leaving a limit null
 * when its flag is off. computeCost then adds (deviation / limit) raised to a high even power for
 * every enabled limit. The result stays near 0 while each deviation is inside its limit and rises
 * steeply past it. Two static helpers serve the Swing controls that edit these limits.
 */
package com.velsavia.apps.register;

import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.jogamp.vecmath.Vector3d;

/**
 * A model of the cost of deviations of transform parameters from reference values.
 */
class ParameterCostModel
   {
   /**
    * An even power makes negative and positive deviations cost the same, since an odd power would
    * give negative terms. At 40, a ratio of 0.9 costs about 0.015, a ratio of 1.0 costs 1, and a
    * ratio of 1.1 costs about 45, so each limit acts almost like a hard wall.
    */
   private static final double EXPONENT = 40D; // exponent of cost function, NB must be even

   /**
    * Flag keys recording whether each limit is switched on; the ten limits each have their own
    * flag and value key.
    */
   private static final String IS_TRANS_X_LIMIT_KEY = "isTransXLimit";
   private static final String IS_TRANS_Y_LIMIT_KEY = "isTransYLimit";
   private static final String IS_TRANS_Z_LIMIT_KEY = "isTransZLimit";
   private static final String IS_ROT_X_LIMIT_KEY = "isRotXLimit";
   private static final String IS_ROT_Y_LIMIT_KEY = "isRotYLimit";
   private static final String IS_ROT_Z_LIMIT_KEY = "isRotZLimit";
   private static final String IS_SCALE_X_LIMIT_KEY = "isScaleXLimit";
   private static final String IS_SCALE_Y_LIMIT_KEY = "isScaleYLimit";
   private static final String IS_SCALE_Z_LIMIT_KEY = "isScaleZLimit";
   private static final String IS_SHEAR_LIMIT_KEY = "isShearLimit";
   /**
    * With no stored flag, every getter returns null, so a fresh preference store applies no limits
    * at all.
    */
   private static final boolean DEFAULT_LIMIT_FLAG = false;

   /**
    * Value keys; their integers are read only while the matching flag is true.
    */
   private static final String TRANS_X_LIMIT_KEY = "transXLimit";
   private static final String TRANS_Y_LIMIT_KEY = "transYLimit";
   private static final String TRANS_Z_LIMIT_KEY = "transZLimit";
   private static final String ROT_X_LIMIT_KEY = "rotXLimit";
   private static final String ROT_Y_LIMIT_KEY = "rotYLimit";
   private static final String ROT_Z_LIMIT_KEY = "rotZLimit";
   private static final String SCALE_X_LIMIT_KEY = "scaleXLimit";
   private static final String SCALE_Y_LIMIT_KEY = "scaleYLimit";
   private static final String SCALE_Z_LIMIT_KEY = "scaleZLimit";
   private static final String SHEAR_LIMIT_KEY = "shearLimit";
   /**
    * Defaults used when a flag is on but no value is stored; the constructor divides translation,
    * like scale and shear, by 100.
    */
   static final int DEFAULT_TRANS_LIMIT = 20;
   static final int DEFAULT_ROT_LIMIT = 30;              // degrees
   static final int DEFAULT_SCALE_LIMIT = 20;            // percent
   static final int DEFAULT_SHEAR_LIMIT = 10;            // percent
   /**
    * Bounds for each limit; nothing in this class clamps stored or read values to them.
    */
   static final int MIN_TRANS_LIMIT = 5;
   static final int MAX_TRANS_LIMIT = 80;
   static final int MIN_ROT_LIMIT = 5;
   static final int MAX_ROT_LIMIT = 180;
   static final int MIN_SCALE_LIMIT = 5;
   static final int MAX_SCALE_LIMIT = 200;
   static final int MIN_SHEAR_LIMIT = 1;
   static final int MAX_SHEAR_LIMIT = 50;

   /**
    * Returns null when the flag is off, otherwise the stored integer or DEFAULT_TRANS_LIMIT; for
    * example, a flag of true with no value gives 20.
    */
   static Integer getTransXLimit(final Preferences preferences)
      {
      if (preferences.getBoolean(IS_TRANS_X_LIMIT_KEY, DEFAULT_LIMIT_FLAG))
         {
         return preferences.getInt(TRANS_X_LIMIT_KEY, DEFAULT_TRANS_LIMIT);
         }
      else
         {
         return (Integer)null;
         }
      }

   /**
    * The flag records whether value is non-null; passing null clears the flag but leaves the old
    * integer stored, so it returns if the flag is set again later.
    */
   static void setTransXLimit(final Preferences preferences, final Integer value)
      {
      preferences.putBoolean(IS_TRANS_X_LIMIT_KEY, value != null);
      if (value != null)
         {
         preferences.putInt(TRANS_X_LIMIT_KEY, value);
         }
      }

   /**
    * Same flag-then-value lookup as the X translation limit, for Y.
    */
   static Integer getTransYLimit(final Preferences preferences)
      {
      if (preferences.getBoolean(IS_TRANS_Y_LIMIT_KEY, DEFAULT_LIMIT_FLAG))
         {
         return preferences.getInt(TRANS_Y_LIMIT_KEY, DEFAULT_TRANS_LIMIT);
         }
      else
         {
         return (Integer)null;
         }
      }

   static void setTransYLimit(final Preferences preferences, final Integer value)
      {
      preferences.putBoolean(IS_TRANS_Y_LIMIT_KEY, value != null);
      if (value != null)
         {
         preferences.putInt(TRANS_Y_LIMIT_KEY, value);
         }
      }


   /**
    * Same lookup for Z translation, defaulting to 20 when enabled but unset.
    */
   static Integer getTransZLimit(final Preferences preferences)
      {
      if (preferences.getBoolean(IS_TRANS_Z_LIMIT_KEY, DEFAULT_LIMIT_FLAG))
         {
         return preferences.getInt(TRANS_Z_LIMIT_KEY, DEFAULT_TRANS_LIMIT);
         }
      else
         {
         return (Integer)null;
         }
      }

   static void setTransZLimit(final Preferences preferences, final Integer value)
      {
      preferences.putBoolean(IS_TRANS_Z_LIMIT_KEY, value != null);
      if (value != null)
         {
         preferences.putInt(TRANS_Z_LIMIT_KEY, value);
         }
      }

   /**
    * Rotation limits are stored in whole degrees, with a default of 30.
    */
   static Integer getRotXLimit(final Preferences preferences)
      {
      if (preferences.getBoolean(IS_ROT_X_LIMIT_KEY, DEFAULT_LIMIT_FLAG))
         {
         return preferences.getInt(ROT_X_LIMIT_KEY, DEFAULT_ROT_LIMIT);
         }
      else
         {
         return (Integer)null;
         }
      }

   /**
    * Same flag and value write as the translation setters, for the X rotation limit.
    */
   static void setRotXLimit(final Preferences preferences, final Integer value)
      {
      preferences.putBoolean(IS_ROT_X_LIMIT_KEY, value != null);
      if (value != null)
         {
         preferences.putInt(ROT_X_LIMIT_KEY, value);
         }
      }

   static Integer getRotYLimit(final Preferences preferences)
      {
      if (preferences.getBoolean(IS_ROT_Y_LIMIT_KEY, DEFAULT_LIMIT_FLAG))
         {
         return preferences.getInt(ROT_Y_LIMIT_KEY, DEFAULT_ROT_LIMIT);
         }
      else
         {
         return (Integer)null;
         }
      }

   static void setRotYLimit(final Preferences preferences, final Integer value)
      {
      preferences.putBoolean(IS_ROT_Y_LIMIT_KEY, value != null);
      if (value != null)
         {
         preferences.putInt(ROT_Y_LIMIT_KEY, value);
         }
      }

   static Integer getRotZLimit(final Preferences preferences)
      {
      if (preferences.getBoolean(IS_ROT_Z_LIMIT_KEY, DEFAULT_LIMIT_FLAG))
         {
         return preferences.getInt(ROT_Z_LIMIT_KEY, DEFAULT_ROT_LIMIT);
         }
      else
         {
         return (Integer)null;
         }
      }

   static void setRotZLimit(final Preferences preferences, final Integer value)
      {
      preferences.putBoolean(IS_ROT_Z_LIMIT_KEY, value != null);
      if (value != null)
         {
         preferences.putInt(ROT_Z_LIMIT_KEY, value);
         }
      }

   /**
    * Scale limits are stored as a percentage, with a default of 20.
    */
   static Integer getScaleXLimit(final Preferences preferences)
      {
      if (preferences.getBoolean(IS_SCALE_X_LIMIT_KEY, DEFAULT_LIMIT_FLAG))
         {
         return preferences.getInt(SCALE_X_LIMIT_KEY, DEFAULT_SCALE_LIMIT);
         }
      else
         {
         return (Integer)null;
         }
      }

   static void setScaleXLimit(final Preferences preferences, final Integer value)
      {
      preferences.putBoolean(IS_SCALE_X_LIMIT_KEY, value != null);
      if (value != null)
         {
         preferences.putInt(SCALE_X_LIMIT_KEY, value);
         }
      }


   static Integer getScaleYLimit(final Preferences preferences)
      {
      if (preferences.getBoolean(IS_SCALE_Y_LIMIT_KEY, DEFAULT_LIMIT_FLAG))
         {
         return preferences.getInt(SCALE_Y_LIMIT_KEY, DEFAULT_SCALE_LIMIT);
         }
      else
         {
         return (Integer)null;
         }
      }

   static void setScaleYLimit(final Preferences preferences, final Integer value)
      {
      preferences.putBoolean(IS_SCALE_Y_LIMIT_KEY, value != null);
      if (value != null)
         {
         preferences.putInt(SCALE_Y_LIMIT_KEY, value);
         }
      }


   static Integer getScaleZLimit(final Preferences preferences)
      {
      if (preferences.getBoolean(IS_SCALE_Z_LIMIT_KEY, DEFAULT_LIMIT_FLAG))
         {
         return preferences.getInt(SCALE_Z_LIMIT_KEY, DEFAULT_SCALE_LIMIT);
         }
      else
         {
         return (Integer)null;
         }
      }

   static void setScaleZLimit(final Preferences preferences, final Integer value)
      {
      preferences.putBoolean(IS_SCALE_Z_LIMIT_KEY, value != null);
      if (value != null)
         {
         preferences.putInt(SCALE_Z_LIMIT_KEY, value);
         }
      }


   /**
    * A single shear limit, stored as a percentage with a default of 10, applies to all six shear
    * terms in computeCost.
    */
   static Integer getShearLimit(final Preferences preferences)
      {
      if (preferences.getBoolean(IS_SHEAR_LIMIT_KEY, DEFAULT_LIMIT_FLAG))
         {
         return preferences.getInt(SHEAR_LIMIT_KEY, DEFAULT_SHEAR_LIMIT);
         }
      else
         {
         return (Integer)null;
         }
      }

   /**
    * Writes the shared shear flag and value; null only switches the flag off.
    */
   static void setShearLimit(final Preferences preferences, final Integer value)
      {
      preferences.putBoolean(IS_SHEAR_LIMIT_KEY, value != null);
      if (value != null)
         {
         preferences.putInt(SHEAR_LIMIT_KEY, value);
         }
      }


   /**
    * Reference values that every cost term is measured against; any null component disables its
    * term.
    */
   private final TransformParams referenceParams;
   /**
    * Divides each translation deviation per axis before the limit is applied.
    */
   final private Vector3d voxelScale;

   /**
    * Each limit is null when its flag is off; non-null translation, scale and shear limits are
    * fractions, and rotation limits are radians.
    */
   final Double transXLimit;
   final Double transYLimit;
   final Double transZLimit;
   final Double rotXLimit;
   final Double rotYLimit;
   final Double rotZLimit;
   final Double scaleXLimit;
   final Double scaleYLimit;
   final Double scaleZLimit;
   final Double shearLimit;


   ParameterCostModel(final TransformParams reference,
                      final Vector3d voxelScale)
      {
      this.referenceParams = new TransformParams(reference);
      this.voxelScale = voxelScale;
      // Limits come from this fixed user node, not from any store a caller holds, so they must be
      // saved there to take effect.
      final Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/register");
      // get current limits
      if (getTransXLimit(preferences) != null)
         this.transXLimit = (double)getTransXLimit(preferences) / 100D;   // convert to fraction
      else
         this.transXLimit = null;

      // Each getter is called twice, once to test for null and once to read the value; a
      // translation of 20 becomes 0.2.
      if (getTransYLimit(preferences) != null)
         this.transYLimit = (double)getTransYLimit(preferences) / 100D;   // convert to fraction
      else
         this.transYLimit = null;

      if (getTransZLimit(preferences) != null)
         this.transZLimit = (double)getTransZLimit(preferences) / 100D;   // convert to fraction
      else
         this.transZLimit = null;

      // Degrees become radians: the default 30 becomes about 0.5236.
      if (getRotXLimit(preferences) != null)
            this.rotXLimit = (double)getRotXLimit(preferences) * Math.PI / 180D;
         else
           this.rotXLimit = null;

      if (getRotYLimit(preferences) != null)
         this.rotYLimit = (double)getRotYLimit(preferences) * Math.PI / 180D;
      else
         this.rotYLimit = null;

      if (getRotZLimit(preferences) != null)
         this.rotZLimit = (double)getRotZLimit(preferences) * Math.PI / 180D;
      else
         this.rotZLimit = null;

      // A scale limit of 20 percent becomes 0.2, so a scale 0.2 away from the reference gives a
      // term of exactly 1.
      if (getScaleXLimit(preferences) != null)
         this.scaleXLimit = (double)getScaleXLimit(preferences) / 100D;   // convert to fraction
      else
         this.scaleXLimit = null;

      if (getScaleYLimit(preferences) != null)
         this.scaleYLimit = (double)getScaleYLimit(preferences) / 100D;   // convert to fraction
      else
         this.scaleYLimit = null;

      if (getScaleZLimit(preferences) != null)
         this.scaleZLimit = (double)getScaleZLimit(preferences) / 100D;   // convert to fraction
      else
         this.scaleZLimit = null;

      // The default shear of 10 percent becomes 0.1.
      if (getShearLimit(preferences) != null)
         this.shearLimit = (double)getShearLimit(preferences) / 100D;     // convert to fraction
      else
         this.shearLimit = null;

      }

   /**
    * Sums one term per enabled parameter; a term is added only when its limit and reference value
    * are both non-null. Shear terms also require the trial value to be non-null.
    */
   float computeCost(final TransformParams params)
      {
      double c = 0D;
      if (this.transXLimit != null && this.referenceParams.tx != null)
         {
         // The translation difference is first scaled by voxel size and then by the limit: with
         // voxelScale.x of 1 and a limit of 0.2, a shift of 0.1 gives a ratio of 0.5 and a term of
         // about 9e-13.
         c += StrictMath.pow((params.tx - this.referenceParams.tx) / this.voxelScale.x / this.transXLimit,
                             EXPONENT);
         }
      if (this.transYLimit != null && this.referenceParams.ty != null)
         {
         c += StrictMath.pow((params.ty - this.referenceParams.ty) / this.voxelScale.y / this.transYLimit,
                             EXPONENT);
         }
      if (this.transZLimit != null && this.referenceParams.tz != null)
         {
         c += StrictMath.pow((params.tz - this.referenceParams.tz) / this.voxelScale.z / this.transZLimit,
                             EXPONENT);
         }
      if (this.rotXLimit != null && this.referenceParams.rx != null)
         {
         // The angle difference is wrapped into [-pi, pi] before scaling, so a reference of 170
         // degrees and a trial of -170 degrees differ by 20 degrees, not 340. With a 30-degree
         // limit that costs about 9e-8 instead of an enormous value.
         double dx = params.rx - this.referenceParams.rx;
         while (dx > Math.PI)
            dx -= Math.PI * 2D;
         while (dx < -Math.PI)
            dx += Math.PI * 2D;
         c += StrictMath.pow(dx / this.rotXLimit,
                             EXPONENT);
         }
      if (this.rotYLimit != null && this.referenceParams.ry != null)
         {
         double dy = params.ry - this.referenceParams.ry;
         while (dy > Math.PI)
            dy -= Math.PI * 2D;
         while (dy < -Math.PI)
            dy += Math.PI * 2D;
         c += StrictMath.pow(dy / this.rotYLimit,
                             EXPONENT);
         }
      if (this.rotZLimit != null && this.referenceParams.rz != null)
         {
         double dz = params.rz - this.referenceParams.rz;
         while (dz > Math.PI)
            dz -= Math.PI * 2D;
         while (dz < -Math.PI)
            dz += Math.PI * 2D;
         c += StrictMath.pow(dz / this.rotZLimit,
                             EXPONENT);
         }
      // Scale terms use the raw difference over the fractional limit, with no voxel scaling.
      if (this.scaleXLimit != null && this.referenceParams.sx != null)
         {
         c += StrictMath.pow((params.sx - this.referenceParams.sx) / this.scaleXLimit,
                             EXPONENT);
         }
      if (this.scaleYLimit != null && this.referenceParams.sy != null)
         {
         c += StrictMath.pow((params.sy - this.referenceParams.sy) / this.scaleYLimit,
                             EXPONENT);
         }
      if (this.scaleZLimit != null && this.referenceParams.sz != null)
         {
         c += StrictMath.pow((params.sz - this.referenceParams.sz) / this.scaleZLimit,
                             EXPONENT);
         }
      // The six shear terms share one limit, and each is skipped if either side is null.
      if (this.shearLimit != null && this.referenceParams.sxy != null && params.sxy != null)
         {
         c += StrictMath.pow((params.sxy - this.referenceParams.sxy) / this.shearLimit,
                             EXPONENT);
         }
      if (this.shearLimit != null && this.referenceParams.sxz != null && params.sxz != null)
         {
         c += StrictMath.pow((params.sxz - this.referenceParams.sxz) / this.shearLimit,
                             EXPONENT);
         }
      if (this.shearLimit != null && this.referenceParams.syx != null && params.syx != null)
         {
         c += StrictMath.pow((params.syx - this.referenceParams.syx) / this.shearLimit,
                             EXPONENT);
         }
      if (this.shearLimit != null && this.referenceParams.syz != null && params.syz != null)
         {
         c += StrictMath.pow((params.syz - this.referenceParams.syz) / this.shearLimit,
                             EXPONENT);
         }
      if (this.shearLimit != null && this.referenceParams.szx != null && params.szx != null)
         {
         c += StrictMath.pow((params.szx - this.referenceParams.szx) / this.shearLimit,
                             EXPONENT);
         }
      if (this.shearLimit != null && this.referenceParams.szy != null && params.szy != null)
         {
         c += StrictMath.pow((params.szy - this.referenceParams.szy) / this.shearLimit,
                             EXPONENT);
         }

      // Narrowing to float turns any sum above the float range into Infinity; for example, a
      // single ratio of 10 gives 1e40.
      return (float)c;
      }

   /**
    * Enables or disables the label, spinner and units label together to match the check box, which
    * is what LimitEnableActionListener calls on each click.
    */
   static void setLimitControlsEnabled(JCheckBox checkBox, JLabel label, JSpinner spinner, JLabel unitsLabel)
      {
      label.setEnabled(checkBox.isSelected());
      spinner.setEnabled(checkBox.isSelected());
      unitsLabel.setEnabled(checkBox.isSelected());
      }

   /**
    * Requires the spinner's model to hold Integer values; any other number type fails the cast.
    */
   static int getSpinnerValue(final JSpinner spinner)
      {
      return (Integer)spinner.getValue();
      }

   }
