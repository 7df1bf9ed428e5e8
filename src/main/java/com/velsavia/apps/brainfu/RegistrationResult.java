package com.velsavia.apps.brainfu;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.WritableImage;

/**
 * A class to contain the results of a registration.
 */
public class RegistrationResult {
  /** The registered images, indexed as [contrast][time point]. */
  public final WritableImage[][] images;
  /** The affine transformations used to register the images to the half-way space. */
  public final AffineTransform3D[] transforms;
  /** The deformation field calculated between the two time points. */
  public final WritableImage diffeoImage;
  /** The images required for calculating the deformation field between the two time points. */
  public final WritableImage[] diffeoImages;
  /** The brain mask. */
  public final MaskBitSet mask;

  /**
   * Constructor when no time-point Jacobian image is available.
   *
   * @param images The images indexed as [contrast][time point].
   * @param mask   The brain mask.
   */
  public RegistrationResult(final WritableImage[][] images,
                            final MaskBitSet mask) {
    // Only images and mask are set. Transforms and both deformation fields stay null, so callers
    // must test them before use.
    this.images = images;
    this.mask = mask;
    this.transforms = null;
    this.diffeoImage = null;
    this.diffeoImages = null;
  }

  /**
   * Constructor for when we have a single image Jacobian image.
   *
   * @param images       The images indexed as [contrast][time point].
   * @param mask         The brain mask.
   * @param transforms   The array of two transforms, for the two time points.
   * @param diffeoImage  The deformation field determinant image between the two time points.
   */
  RegistrationResult(final WritableImage[][] images,
                     final MaskBitSet mask,
                     final AffineTransform3D[] transforms,
                     final WritableImage diffeoImage) {
    this.images = images;
    this.mask = mask;
    this.transforms = transforms;
    this.diffeoImage = diffeoImage;
    // This is always a one-element array. Its element is null when the caller had no deformation
    // image, as when registerTimePoints runs with diffeo false.
    this.diffeoImages = new WritableImage[]{diffeoImage};
  }

  /**
   * Constructor when diffeoImages and diffeoImage are available.
   *
   * @param images       The images indexed as [contrast][time point].
   * @param mask         The brain mask.
   * @param transforms   The array of two transforms, for the two time points.
   * @param diffeoImage  The deformation field determinant image between the two time points.
   * @param diffeoImages the images required for calculating the diffeoImage.
   */
  RegistrationResult(final WritableImage[][] images,
                     final MaskBitSet mask,
                     final AffineTransform3D[] transforms,
                     final WritableImage diffeoImage,
                     final WritableImage[] diffeoImages) {
    // All arrays are stored as passed, not copied, so later changes made through the caller's
    // references show through this object.
    this.images = images;
    this.mask = mask;
    this.transforms = transforms;
    this.diffeoImage = diffeoImage;
    this.diffeoImages = diffeoImages;
  }
}
