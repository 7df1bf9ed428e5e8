package com.velsavia.apps.register;

import com.velsavia.apps.diffeoregister.DiffeoRegisterPanel;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

/**
 * The main class for the Image register application.
 * <p>
 * The GUI is displayed with the <code>public</code> {@link #setVisible} method.
 */
public class ImageRegistrationFrame extends ImageOrganiserFrame implements PreferencesSettable
{
   /**
    * The package path, also used as the preferences node.
    */
   static final String packagePath = "com/velsavia/apps/register";

   /**
    * A tabbed pane in which to choose the operating mode.
    */
   final JTabbedPane tabbedPane = new JTabbedPane();

   /**
    * The Affine Settings Panel.
    */
   final RegisterSettingsPanel affinePanel;

   /**
    * The Diffeomorphism settings panel.
    */
   final DiffeoRegisterPanel diffeoPanel;

   /**
    * A check box to determine if the user wants to do multi-resolution registration.
    */
   final JCheckBox multiResolutionCheckBox = new JCheckBox( "Multi-resolution registration" );

   /**
    * The panel containing the cost functions and other settings.
    */
   public final OptionsPanel optionsPanel;

   /**
    * Radio buttons for the final interpolation methods.
    */
   JRadioButton[] interpolationButtons;


   /**
    * The panel for selecting the fixed image.
    */
   final InputImageSelectionPanel fixedImagePanel;

   /**
    * The panel for selecting the moving image or images.
    */
   final MultipleImageSelectionPanel inputImagesPanel;

   /**
    * The preferences key for the multiResolution setting.
    */
   private static final String multiResolutionKey = "multiResolution";

   /**
    * The preferences key for the final interpolation type.
    */
   private static final String interpolationTypeKey = "finalInterpolationType";


   /**
    * Creates and displays the Register GUI.
    * <p>
    * This is the constructor for use when invoked from the command line.
    */
   public ImageRegistrationFrame()
   {
      // The cast selects the ImageViewer constructor. A null viewer also makes the frame open at
      // the top centre of the screen.
      this( (ImageViewer)null );
   }


   /**
    * Creates and displays the Register GUI.
    *
    * @param viewer if not <code>null</code>, the image viewer that has called this user interface.
    */
   public ImageRegistrationFrame( ImageViewer viewer )
   {
      // create the frame for the output panel
      super( viewer, "Image Registration", packagePath );

      this.setIconImages( AppIcons.getIcons() );

      // assemble the GUI components

      // affine settings panel
      this.affinePanel = new RegisterSettingsPanel( this );

      // assemble the diffeomorphism panel
      this.diffeoPanel = new DiffeoRegisterPanel( this );

      // doIt, setDefaults, savePreferences and setControlsEnabled all compare the selected tab
      // against these two panels by reference. Any other tab would be ignored by all of them.
      this.tabbedPane.addTab( "Affine", this.affinePanel );
      this.tabbedPane.addTab( "Diffeomorphic (Non-Linear)", this.diffeoPanel );
      // The listener is registered only after both tabs are added. Adding the first tab changes
      // the selection and fires a change event, and at that point optionsPanel is still unset, so
      // setControlsEnabled would dereference it.
      this.tabbedPane.addChangeListener( new TabChangeListener( this ) );

      // image panel for the fixed image
      this.fixedImagePanel = new InputImageSelectionPanel( this );

      // image panel for the input image(s) to be registered
      this.inputImagesPanel = new MultipleImageSelectionPanel( this );

      // options panel containing the cost function and other settings
      Preferences prefs = Preferences.userRoot().node( packagePath );
      // This is the same preferences node that the final-interpolation and multi-resolution
      // settings are read from below.
      this.optionsPanel = new OptionsPanel( this, prefs );

      // tweak parent panel components
      this.saveToDiskButton.setSelected( true );
      this.setActionDescription( "image registration" );
      this.loadResultButton.setToolTipText( "Select if you want to load the registered image as an Overlay image" );
      this.saveToDiskButton.setToolTipText( "Select if you want to save the registered image to disk" );

      this.doItButton.setText( "Register" );
      this.doItButton.setToolTipText( "Do the registration" );
      this.doneButton.setToolTipText( "Finish with Image Registration" );


      JPanel finalInterpolationMethodPanel = new JPanel();
      finalInterpolationMethodPanel.setBorder( new TitledBorder( "Final interpolation" ) );
      finalInterpolationMethodPanel.setLayout( new GridBagLayout() );
      // Button index i maps to entry i of this array. getFinalInterpolationType and setDefaults
      // both rely on this method returning the same types in the same order every time.
      InterpolationType[] availableInterpolationMethods = VolumeInterpolator.getImplementedInterpolationTypes();
      InterpolationType finalInterpolationType;
      try
      {
         // The stored value is the short string written by savePreferences. When nothing is
         // stored, the default type's short string is parsed instead.
         finalInterpolationType = InterpolationType.getInstance( prefs.get( interpolationTypeKey,
                                                                            RegisterWorker.SAMPLE_INTERPOLATION.toShortString() ) );
      }
      catch ( InvalidArgumentException e )
      {
         // A stored string that cannot be parsed falls back to the default instead of aborting
         // construction.
         finalInterpolationType = RegisterWorker.SAMPLE_INTERPOLATION;
      }

      this.interpolationButtons = new JRadioButton[availableInterpolationMethods.length];
      ButtonGroup buttonGroup = new ButtonGroup();
      for ( int i = 0; i < availableInterpolationMethods.length; i++ )
      {
         this.interpolationButtons[i] = new JRadioButton( availableInterpolationMethods[i].toString() );
         this.interpolationButtons[i].setToolTipText( "Final interpolation using " + availableInterpolationMethods[i].toString() + " interpolation" );
         this.interpolationButtons[i].setMargin( ComponentUtils.NULL_INSETS );
         buttonGroup.add( this.interpolationButtons[i] );
         // Each button takes one column of a single row, and equal horizontal weights share the
         // width evenly.
         GridBagConstrainer.constrain( finalInterpolationMethodPanel,
                                       this.interpolationButtons[i],
                                       i, 0,
                                       1, 1,
                                       GridBagConstraints.HORIZONTAL,
                                       GridBagConstraints.WEST,
                                       1.0, 0.0, // weightx, weighty
                                       0, 2, // insets
                                       0, 0 );
         // This is an identity comparison. If the stored type parses but is not among the
         // implemented types, no button starts selected and getFinalInterpolationType returns the
         // default.
         if ( finalInterpolationType == availableInterpolationMethods[i] )
            this.interpolationButtons[i].setSelected( true );
      }

      // Multi-resolution is on unless a saved preference turns it off.
      boolean multiResolutionDefault = prefs.getBoolean( multiResolutionKey, true );
      this.multiResolutionCheckBox.setSelected( multiResolutionDefault );
      this.multiResolutionCheckBox.setToolTipText( "Select to perform multi-resolution registration" );
      this.multiResolutionCheckBox.setMargin( ComponentUtils.NULL_INSETS );

      JPanel doItPanel = new JPanel();
      doItPanel.setLayout( new GridBagLayout() );
      // A grid width of 0 is GridBagConstraints.REMAINDER. Each of these three components fills
      // the rest of its row, so they stack in rows 0, 1 and 2.
      GridBagConstrainer.constrain( doItPanel, // component
                                    this.multiResolutionCheckBox, // constrained component
                                    0, 0, // grid x, y
                                    0, 1, // grid width, height
                                    GridBagConstraints.HORIZONTAL,
                                    GridBagConstraints.WEST,
                                    1.0, 0.0, // weightx, weighty
                                    0, 5, // insets
                                    0, 0 );
      GridBagConstrainer.constrain( doItPanel, // component
                                    this.optionsPanel, // constrained component
                                    0, 1, // grid x, y
                                    0, 1, // grid width, height
                                    GridBagConstraints.HORIZONTAL,
                                    GridBagConstraints.WEST,
                                    1.0, 0.0, // weightx, weighty
                                    0, 0, // insets
                                    0, 0 );
      GridBagConstrainer.constrain( doItPanel, // component
                                    finalInterpolationMethodPanel, // constrained component
                                    0, 2, // grid x, y
                                    0, 1, // grid width, height
                                    GridBagConstraints.HORIZONTAL,
                                    GridBagConstraints.WEST,
                                    1.0, 0.0, // weightx, weighty
                                    0, 0, // insets
                                    0, 0 );

      // put panels in the outer panel
      JPanel outerPanel = new JPanel();
      outerPanel.setLayout( new GridBagLayout() );

      // image panel for the fixed image
      this.fixedImagePanel.setBorder( new TitledBorder( "Fixed image" ) ); // border for image panel

      // image panel for the image(s) to register
      this.inputImagesPanel.setTitle( "Image(s) to register:" ); // border for image selector

      GridBagConstrainer.constrain( outerPanel, // component
                                    this.tabbedPane, // constrained component
                                    0, GridBagConstraints.RELATIVE, // grid x, y
                                    1, 1, // grid width, height
                                    GridBagConstraints.HORIZONTAL, // expand horizontally
                                    GridBagConstraints.WEST, // restrict component to west
                                    1.0, 0.0, // weightx, weighty
                                    0, 0, // insets
                                    0, 0 );
      GridBagConstrainer.constrain( outerPanel, // component
                                    doItPanel, // constrained component
                                    0, GridBagConstraints.RELATIVE, // grid x, y
                                    1, 1, // grid width, height
                                    GridBagConstraints.HORIZONTAL, // expand horizontally
                                    GridBagConstraints.WEST, // restrict component to west
                                    1.0, 0.0, // weightx, weighty
                                    0, 0, // insets
                                    0, 0 );
      GridBagConstrainer.constrain( outerPanel, // component
                                    this.fixedImagePanel, // constrained component
                                    0, GridBagConstraints.RELATIVE, // grid x, y
                                    1, 1, // grid width, height
                                    GridBagConstraints.HORIZONTAL, // expand horizontally
                                    GridBagConstraints.CENTER, // centre the component
                                    1.0, 0.0, // weightx, weighty
                                    0, 0, // insets
                                    0, 0 );
      // Only this panel has vertical weight and fills both ways, so extra height in the scrollable
      // area goes to the image list.
      GridBagConstrainer.constrain( outerPanel,
                                    this.inputImagesPanel,
                                    0, GridBagConstraints.RELATIVE,
                                    1, 1,
                                    GridBagConstraints.BOTH,
                                    GridBagConstraints.CENTER,
                                    1.0, 1.0,
                                    0, 0,
                                    0, 0 );

      this.setScrollableContent( outerPanel );

      // assemble the components into the frame's panel
      final Container contentPane = this.getContentPane();
      contentPane.setLayout( new GridBagLayout() );

      GridBagConstrainer.constrain( contentPane,
                                    this.outputPanel,
                                    0, GridBagConstraints.RELATIVE, // gridx, gridy
                                    1, 1, // gridwidth, gridheight
                                    GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, // fill, anchor
                                    1.0, 0.0, // weightx, weighty
                                    0, 0, // insets
                                    0, 0 );
      // The scroll pane is the only content-pane child with vertical weight. The output and bottom
      // panels keep their preferred heights when the frame is resized.
      GridBagConstrainer.constrain( contentPane,
                                    this.getScrollPane(),
                                    0, GridBagConstraints.RELATIVE, // gridx, gridy
                                    1, 1, // gridwidth, gridheight
                                    GridBagConstraints.BOTH, GridBagConstraints.WEST, // fill, anchor
                                    1.0, 1.0, // weightx, weighty
                                    0, 0, // insets
                                    0, 0 );
      GridBagConstrainer.constrain( contentPane,
                                    this.bottomPanel,
                                    0, GridBagConstraints.RELATIVE, // gridx, gridy
                                    1, 1, // gridwidth, gridheight
                                    GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, // fill, anchor
                                    1.0, 0.0, // weightx, weighty
                                    0, 0, // insets
                                    0, 0 );

      // pack the frame
      this.pack();

      // Placement uses the packed size. For a 1920-pixel-wide screen and a 600-pixel-wide frame, x
      // is 660 when centred and 1320 when placed at the right edge. The right-edge placement
      // leaves 40 pixels between the frame and the bottom of the screen.
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension mySize = this.getSize();
      if ( viewer == null )
         this.setLocation( ( screen.width - mySize.width ) / 2, 25 ); // top centre is fine
      else
         this.setLocation( ( screen.width - mySize.width ), ( screen.height - mySize.height - 40 ) ); // bottom right

      // This runs after pack and setLocation so it works from the final size and position.
      FrameUtils.makeFullyVisible( this );

      // show the status
      this.showStatus();

   } // constructor


   /**
    * Gets the fixed image.
    * <p>
    * The fixed image is opened as a {@link com.velsavia.image.ReadableImage} and converted to a
    * {@link WritableImage} copy, which keeps the suggested file name of the original.
    *
    * @throws InvalidArgumentException if the fixed image is not set, or could not be opened.
    * @return the fixed {@link WritableImage} object
    */
   public WritableImage getFixedImage()
      throws InvalidArgumentException
   {
      try
      {
         ReadableImage fixedImage = this.fixedImagePanel.getReadableImage();
         String suggestedFileName = fixedImage.getSuggestedFileName();
         // The suggested file name is read from the source and set on the copy, so the copy
         // carries the original's name.
         WritableImage copiedImage = ImageUtils.getWritableImage( fixedImage );
         copiedImage.setSuggestedFileName( suggestedFileName );
         return copiedImage;
      }
      catch ( UnsetImageException e )
      {
         // Each failure sets a status message as well as throwing, so the reason also shows in the
         // frame.
         this.showStatus( "set fixed image" );
         throw new InvalidArgumentException( "the fixed image is not set" );
      }
      catch ( InvalidImageException e )
      {
         this.showStatus( "couldn't open fixed image" );
         throw new InvalidArgumentException( "couldn't open fixed image: " + e.getMessage(), e );
      }
      catch ( IOException e )
      {
         this.showStatus( "couldn't open fixed image" );
         throw new InvalidArgumentException( "couldn't open fixed image: " + e.getMessage(), e );
      }
   } // getFixedImage()


   /**
    * Gets the moving image(s) to be registered.
    *
    * @return the {@link com.velsavia.image.ReadableImage} object(s).
    * @throws InvalidArgumentException if the image to be registered is not set, or could not be opened.
    */
   public ReadableImage[] getImagesToRegister()
      throws InvalidArgumentException
   {
      // An empty image list is rejected before any file is opened.
      int numImages = this.inputImagesPanel.getNImages();
      if ( numImages < 1 )
      {
         this.showStatus( "set image(s) to be registered" );
         throw new InvalidArgumentException( "select the image(s) to be registered" );
      }

      ReadableImage[] inputImages = new ReadableImage[numImages];
      try
      {
         // Images are opened in list order. The first one that fails aborts the call, and no array
         // is returned.
         for ( int i = 0; i < numImages; i++ )
            inputImages[i] = this.inputImagesPanel.getReadableImage( i );
         return inputImages;
      }
      catch ( IOException e )
      {
         throw new InvalidArgumentException( "image to register: " + e.getMessage() );
      }
      catch ( InvalidImageException e )
      {
         throw new InvalidArgumentException( "image to register: " + e.getMessage() );
      }
   } // getImagesToRegister()


   /**
    * Returns true if the user wants to do multi-resolution registration.
    *
    * @return true if the user wants to do multi-resolution registration.
    */
   public boolean isMultiResolution()
   {
      return this.multiResolutionCheckBox.isSelected();
   }


   /**
    * Sets the default settings.
    */
   @Override
   public void setDefaults()
   {
      // Only the options panel, the selected tab's panel and the interpolation buttons are reset.
      // The unselected tab keeps its current settings.
      super.setDefaults();
      this.optionsPanel.setDefaults();
      Component selectedComponent = this.tabbedPane.getSelectedComponent();
      if ( selectedComponent == this.affinePanel )
         this.affinePanel.setDefaults();
      else if ( selectedComponent == this.diffeoPanel )
         this.diffeoPanel.setDefaults();

      // finally, the final interpolation type
      InterpolationType[] availableInterpolationMethods = VolumeInterpolator.getImplementedInterpolationTypes();
      // i advances in step with the array, so the default type's button is found by its position.
      int i = 0;
      for ( InterpolationType availableInterpolationMethod : availableInterpolationMethods )
      {
         // Selecting one button in the group deselects the others.
         if ( availableInterpolationMethod == RegisterWorker.SAMPLE_INTERPOLATION )
            this.interpolationButtons[i].setSelected( true );
         i++;
      }

      this.showStatus( "defaults set." );
   } // setDefaults()


   /**
    * Saves the preferences for the current settings.
    *
    * @param prefs The {@link Preferences} object in which to save the preferences.
    * @throws InvalidArgumentException if there is an invalid parameter.
    */
   @Override
   public void savePreferences( Preferences prefs )
      throws InvalidArgumentException
   {
      super.savePreferences( prefs );

      // save the optionsPanel panel settings
      this.optionsPanel.savePreferences( prefs );

      // save the final interpolation type (which is not part of the optionsPanel panel)
      prefs.put( interpolationTypeKey, this.getFinalInterpolationType().toShortString() );

      // save the tab-specific settings
      Component selectedComponent = this.tabbedPane.getSelectedComponent();
      // Only the selected tab's settings are written. The other tab's stored preferences are left
      // unchanged.
      if ( selectedComponent == this.affinePanel )
         this.affinePanel.savePreferences( prefs );
      else if ( selectedComponent == this.diffeoPanel )
         this.diffeoPanel.savePreferences( prefs );

      this.showStatus( "settings saved." );
   } // savePreferences()


   /**
    * Shows a status message, prefixed with the tool name.
    *
    * @param message the text status message to set. May be null, in which case only the tool name is shown.
    */
   @Override
   public synchronized void showStatus( String message )
   {
      // A null message leaves just the "Register: " prefix.
      if ( message != null )
         this.statusText.setText( "Register: " + message );
      else
         this.statusText.setText( "Register: " );
   }


   /**
    * Performs the registration for the currently selected tab.
    *
    * @throws InvalidArgumentException if there is an error in one of the parameters used by the processing method.
    */
   @Override
   public void doIt()
      throws InvalidArgumentException
   {
      Component selectedComponent = this.tabbedPane.getSelectedComponent();

      // busyCursors also disables the fixed image panel. The finally block re-enables it whether
      // registration succeeds or throws.
      busyCursors();
      try
      {
         // If neither panel is selected, nothing runs, but the cursors are still switched and
         // restored.
         if ( selectedComponent == this.affinePanel )
            this.affinePanel.register();
         else if ( selectedComponent == this.diffeoPanel )
            this.diffeoPanel.startRegistration();
      }
      finally
      {
         readyCursors();
      }
   } // doIt()


   /**
    * Shows the affine tab.
    */
   public void showAffineTab()
   {
      this.tabbedPane.setSelectedComponent( this.affinePanel );
   }


   /**
    * Shows the non-linear tab.
    */
   public void showDiffeoTab()
   {
      this.tabbedPane.setSelectedComponent( this.diffeoPanel );
   }


   /**
    * Sets the enabled state of the control components.
    *
    * @param filesEnabled           set to <code>true</code> if the file controls are to be enabled.
    * @param costFunctionsEnabledIn set to <code>true</code> if the cost function setting choice boxes
    *                               of the affine panel are to be enabled.
    */
   public void setControlsEnabled( boolean filesEnabled, boolean costFunctionsEnabledIn )
   {
      // The cost-function flag only reaches the affine panel. The diffeomorphic panel takes just
      // the file flag.
      if ( this.tabbedPane.getSelectedComponent() == this.affinePanel )
         this.affinePanel.setPanelEnabled( filesEnabled, costFunctionsEnabledIn );
      else if ( this.tabbedPane.getSelectedComponent() == this.diffeoPanel )
         this.diffeoPanel.setOptionalsEnabled( filesEnabled );

      // The shared controls follow the file flag whichever tab is selected.
      this.multiResolutionCheckBox.setEnabled( filesEnabled );

      this.optionsPanel.setEnabled( filesEnabled );
   }


   /**
    * Returns the currently selected final interpolation type, or a default
    * if none is selected.
    *
    * @return the currently selected final interpolation type.
    */
   public InterpolationType getFinalInterpolationType()
   {
      InterpolationType[] availableInterpolationMethods = VolumeInterpolator.getImplementedInterpolationTypes();
      // This relies on the buttons having been built from the same array, in the same order, that
      // getImplementedInterpolationTypes returns now.
      for ( int i = 0; i < this.interpolationButtons.length; i++ )
         if ( this.interpolationButtons[i].isSelected() )
            return availableInterpolationMethods[i];

      // This is reached when no button is selected, for example when the saved type matched none
      // of the implemented types.
      return RegisterWorker.SAMPLE_INTERPOLATION;
   } // getFinalInterpolationType()


   /**
    * Shows or hides the frame. When the frame is closed, the input image fields may be cleared.
    *
    * @param isVisible if <code>true</code>, makes the frame visible, otherwise hide it.
    */
   @Override
   public void setVisible( boolean isVisible )
   {
      super.setVisible( isVisible );

      // After super.setVisible(false), this.isVisible() is false. Input fields are therefore
      // cleared only when hiding, and only if the clear-on-close preference is set.
      if ( !isVisible && !this.isVisible() )
         // the application itself is closing if isVisible == false && this.isVisible == false
         if ( Util.getPreferredClearInputFieldOnToolClose() )
         {
            this.fixedImagePanel.setFile( (File)null );
            this.inputImagesPanel.clearFiles();
         }
   } // setVisible()


   @Override
   public void busyCursors()
   {
      // The fixed image panel stays disabled while busy. This call must stay paired with the
      // re-enable in readyCursors.
      this.fixedImagePanel.setEnabled( false );
      super.busyCursors();
   }


   @Override
   public void readyCursors()
   {
      this.fixedImagePanel.setEnabled( true );
      super.readyCursors();
   }


} // ImageRegistrationFrame
