package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.NStateButton;

import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;

/**
 * An extended NStateButton which keeps track of linked cursor state.
 */
public class CursorType$LinkedCursorButton extends NStateButton {
  /**
   * Shared by every button of the same kind. Null until the static block finds a CursorType
   * matching the saved preference.
   */
  private static CursorType imageCursorType;
  private static CursorType movieCursorType;
  /** The default cursor type used when no jim user preferences have been set. */
  public final static CursorType defaultCursorType = CursorType.CROSS_HAIR;
  
  private static CursorType currentCursorType = CursorType.CROSS_HAIR;

  /**
   * Jim user preferences key for saving linked cursor type between sessions.
   */
  private final static String preferenceKey = "linkedCursorType";

  static {
    // get the saved cursor type preference over-writing the defaults
    String cursorTypeString = Preferences.userRoot().node("/com/velsavia/apps/jim").get(
            preferenceKey,
            defaultCursorType.toString());
    // Matching ignores case. The one saved value sets both the image and the movie type; if it
    // matches no CursorType name, both stay null.
    for (CursorType ct : CursorType.values()) {
      if (cursorTypeString.equalsIgnoreCase(ct.toString())) {
        imageCursorType = ct;
        movieCursorType = ct;
      }
    }

  }

  private final ImageDisplayFrame frame; // the frame this linked cursor button is associated with

  /**
   * One list per kind of frame. Every button in a list shows the same state, and each button hands
   * its list to its frame's closing listener.
   */
  private static final List<CursorType$LinkedCursorButton> imageButtons = new LinkedList<CursorType$LinkedCursorButton>();
  private static final List<CursorType$LinkedCursorButton> movieButtons = new LinkedList<CursorType$LinkedCursorButton>();

  /**
   * Creates a new CursorButton.
   *
   * @param frame the MainDisplayFrame which this LinkedCursorButton is associated with.
   */
  public CursorType$LinkedCursorButton(final MainDisplayFrame frame) {
    this((ImageDisplayFrame)frame);
    this.setState(imageCursorType);
    synchronized (imageButtons) {
      imageButtons.add(this);
    }
    // Enabled only while LinkState$LinkStateButton$Main reports a state other than UNLINKED. A
    // disabled button's tool tip adds a hint about linking displays.
    this.setEnabled(LinkState$LinkStateButton$Main.getSharedState() != LinkState.UNLINKED);
    this.updateToolTip();
    this.frame.addWindowListener(new CursorType$LinkedCursorButton$FrameClosingListener(imageButtons, this));
    this.updateToolTip();
  } // constructor

  /**
   * Creates a new CursorButton.
   *
   * @param frame the MovieFrame which this LinkedCursorButton is associated with.
   */
  public CursorType$LinkedCursorButton(final MovieFrame frame) {
    this((ImageDisplayFrame)frame);
    this.setState(movieCursorType);
    synchronized (movieButtons) {
      movieButtons.add(this);
    }
    this.setEnabled(LinkState$LinkStateButton$Movie.getSharedState() != LinkState.UNLINKED);
    this.frame.addWindowListener(new CursorType$LinkedCursorButton$FrameClosingListener(movieButtons, this));
    this.updateToolTip();
  } // constructor

  /**
   * Creates a new CursorButton.
   *
   * @param frame the ImageDisplayFrame which this LinkedCursorButton is associated with.
   */
  private CursorType$LinkedCursorButton(final ImageDisplayFrame frame) {
    // The button's states are all CursorType values. This constructor only sets that up; the
    // public ones choose the starting state and the list to join.
    super(CursorType.values());
    this.setMargin(ComponentUtils.NULL_INSETS);
    this.frame = frame;
  } // constructor

  /**
   * Cycles the cursor type button to the next cursor state, and updates the tool tip message and the icon.
   *
   * @return the new current cursor state.
   */
  public CursorType cycleCursorType() {
    // Must be super.incState(): this class overrides incState() to call this method, so an
    // unqualified call would recurse without end.
    super.incState(); // increment state
    final CursorType cursorType = (CursorType)this.getState();
    if (this.frame instanceof MovieFrame) {
      movieCursorType = cursorType;
      for (CursorType$LinkedCursorButton ctb : movieButtons)
        if (ctb != this) ctb.setState(cursorType);
    } else {
      imageCursorType = cursorType;
      for (CursorType$LinkedCursorButton ctb : imageButtons)
        if (ctb != this) ctb.setState(cursorType);

      // Only image frames save the choice, but at startup the saved value sets the movie type too.
      saveCursorType(cursorType); // save for when Jim is next run
    }
    this.updateToolTip();

    this.frame.refreshDisplay();
    return cursorType;
  } // cycleCursorType method

  /**
   * Updates the enabled state of all the image buttons.
   *
   * @param state the required linkage state of all the images.
   */
  public static void updateImageButtons(final LinkState state) {
    for (CursorType$LinkedCursorButton ctb : imageButtons) {
      ctb.setEnabled(state.isLinked());
      ctb.updateToolTip();
    }
  } // updateImageButtons method

  /**
   * Updates the enabled state of all the movie buttons.
   *
   * @param state the required linkage state of all the movies.
   */
  public static void updateMovieButtons(final LinkState state) {
    for (CursorType$LinkedCursorButton ctb : movieButtons) {
      ctb.setEnabled(state.isLinked());
      ctb.updateToolTip();
    }
  } // updateMovieButtons method

  /**
   * Updates the tool tip.
   */
  private void updateToolTip() {
    // The extra line tells the user why the button is disabled.
    final String msg = this.isEnabled() ? "" : "<br>(Link displays to enable linked cursors)";
    this.setToolTipText( "<html>" + "Current linked cursor type is <b>" + ((CursorType)this.getState()).getDescription() + "</b>;<br>" +
            "Click to set linked cursor type to <b>" + ((CursorType)this.getNextState()).getDescription() + "</b>" + msg);
  } // updateToolTip method

  /**
   * Gets the current image cursor type.
   */
  public static CursorType getImageCursorType() {
    return imageCursorType;
  } // getImageCursorType() method

  /**
   * Gets the current movie cursor type.
   */
  public static CursorType getMovieCursorType() {
    return movieCursorType;
  } // getMovieCursorType method

  /**
   * Gets the current cursor type.
   */
  public static CursorType getCurrentCursorType() {
    return currentCursorType;
  } // getCurrentCursorType method

  /**
   * Stores a cursor type as a preference.
   */
  public static void saveCursorType(CursorType cursorType) {
    // A null type leaves the stored preference unchanged.
    if (cursorType != null)
      Preferences.userRoot().node("/com/velsavia/apps/jim").put(preferenceKey, cursorType.toString());
  }

  /**
   * Overridden to allow cycling of cursor types.
   *
   * @return the icon for the next state.
   */
  @Override
  public Icon incState() {
    // This compiles only because CursorType is an Icon; the value returned is the new state.
    return this.cycleCursorType();
  }
} // LinkedCursorButton class
