package com.velsavia.util;

import com.velsavia.image.ReadableImage;

import java.awt.Window;

/**
 * An interface for classes that want to use the ImageLoaderWorker class.
 */
public interface CanLoadImage
{

  /**
   * Loads an image to the application.
   * This will be done in an ImageLoaderWorker thread, which will call this object's loadImage method.
   * @param selectedImage the new image to load.
   * @param worker the worker thread which called this method.
   * @return <code>true</code> if the image was loaded successfully.
   * @throws com.velsavia.util.CancelledException if the image load process was cancelled.
   */
  public boolean loadImage(ReadableImage selectedImage, ImageLoaderWorker worker)
          throws CancelledException;

  /**
   * Tidy-up after image load. This method will be run after the image load is completed by the {@link com.velsavia.util.ImageLoaderWorker}.
   *
   */
  public void doPostLoad();

  /**
   * Tidy up the GUI by removing the previous image.
   */
  public boolean unloadImage();

  /**
   * Gives a short non-critical message to the user.
   * @param message the message.
   */
  public void showStatus(String message);

  /**
   * Gives the user a critical single-line message.
   * @param message the message.
   */
  public void showError(String message);

  /**
   * Gives the user a critical multi-line message.
   * @param message the message.
   */
  public void showError(String[] message);

  /**
   * Shows the busy cursors.
   */
  public void busyCursors();

  /**
   * Resets the cursors to their normal appearance.
   */
  public void readyCursors();

  /**
   * Returns the parent window of the image loader.
   * @return the parent window of the image loader.
   */
  public Window getParentWindow();

  /**
   * Return whether the image loader is loading an image.
   * This is used to avoid loading two images at the same time.
   * @return true if an image load is in progress.
   */
  public boolean isLoadInProgress();
} // end of CanLoadImage interface
