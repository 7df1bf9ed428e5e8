/*
 * Opens the tool that a Process or Toolkits menu item names on one main display frame. The frame
 * is stored at construction, and it is the only state the listener holds. When an action arrives,
 * the command is compared with the text constants of MainDisplayFrame one after another. The first
 * constant that matches selects the single show method called on that frame.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for actions in the Process and Toolkits menus of a MainDisplayFrame, and opens the tool
 * chosen.
 */
final class ToolsMenuActionListener implements ActionListener
{
   /**
    * The frame whose tools are opened.
    */
   private final MainDisplayFrame frame;

   /**
    * Every listener built here acts on the one frame it was given, so each frame's menus need a
    * listener bound to that frame.
    */
   ToolsMenuActionListener(final MainDisplayFrame frame)
   {
      this.frame = frame;
   }

   /**
    * Dispatches on the action command, which is the text of the menu item. An unmatched command is
    * ignored.
    */
   @Override
   public void actionPerformed(final ActionEvent ev)
   {
      // The command is the text of the menu item. For example, an item whose text equals
      // MainDisplayFrame.MOVIE_TEXT leads to showMovie(). The command is the receiver of each
      // equals call, so it must not be null.
      final String cmd = ev.getActionCommand();
      // The tests run in order and stop at the first match, so if two constants held the same
      // text, only the earlier branch could ever run. The comparison is exact and case-sensitive.
      if (cmd.equals(MainDisplayFrame.PARTICLE_TEXT))
         this.frame.showParticle();
      else if (cmd.equals(MainDisplayFrame.FUZZY_TEXT))
         this.frame.showFuzzy();
      else if (cmd.equals(MainDisplayFrame.MASKER_TEXT))
         this.frame.showMasker();
      else if (cmd.equals(MainDisplayFrame.ALGEBRA_TEXT))
         this.frame.showAlgebra();
      else if (cmd.equals(MainDisplayFrame.FITTER_TEXT))
         this.frame.showFitter();
      else if (cmd.equals(MainDisplayFrame.SYNTHESISER_TEXT))
         this.frame.showSynthesis();
      else if (cmd.equals(MainDisplayFrame.UNIFORMITY_TEXT))
         this.frame.showUniformity();
      else if (cmd.equals(MainDisplayFrame.REGISTRATION_TEXT))
         this.frame.showRegistration();
      else if (cmd.equals(MainDisplayFrame.TIME_SERIES_TEXT))
         this.frame.showTimeSeries();
      else if (cmd.equals(MainDisplayFrame.ROI_PROPAGATION_TEXT))
         this.frame.showRoiPropagation();
      else if (cmd.equals(MainDisplayFrame.DYNAMIC_TEXT))
         this.frame.showDynamic();
      else if (cmd.equals(MainDisplayFrame.CEST_TEXT))
         this.frame.showCest();
      else if (cmd.equals(MainDisplayFrame.MIP_TEXT))
         this.frame.showMip();
      else if (cmd.equals(MainDisplayFrame.ROI_ANALYSIS_TEXT))
         this.frame.showROIToolkit();
      else if (cmd.equals(MainDisplayFrame.BRAIN_FINDER_TEXT))
         this.frame.showBrainFinder();
      else if (cmd.equals(MainDisplayFrame.BRAIN_FOLLOW_UP_TEXT))
         this.frame.showBrainFollowUp();
      else if (cmd.equals(MainDisplayFrame.BRAIN_ATROPHY_TEXT))
         this.frame.showBrainAtrophy();
      else if (cmd.equals(MainDisplayFrame.CORD_FINDER_TEXT))
         this.frame.showCordFinder();
      else if (cmd.equals(MainDisplayFrame.CORD_FOLLOW_UP_TEXT))
         this.frame.showCordFollowUp();
      else if (cmd.equals(MainDisplayFrame.PERFUSION_TEXT))
         this.frame.showPerfusion();
      else if (cmd.equals(MainDisplayFrame.DCE_TEXT))
         this.frame.showDce();
      else if (cmd.equals(MainDisplayFrame.CARDIAC_TEXT))
         this.frame.showCardiac();
      else if (cmd.equals(MainDisplayFrame.QFAT_TEXT))
         this.frame.showQfat();
      else if (cmd.equals(MainDisplayFrame.MOVIE_TEXT))
         this.frame.showMovie();
      else if (cmd.equals(MainDisplayFrame.VIEWER_3D_TEXT))
         this.frame.show3DViewer();
      else if (cmd.equals(MainDisplayFrame.DTI_TEXT))
         this.frame.showDiffusion();
   }
} // class ToolsMenuActionListener
