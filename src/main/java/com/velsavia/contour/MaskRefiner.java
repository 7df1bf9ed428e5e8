package com.velsavia.contour;

import com.velsavia.apps.particle.Connectivity;
import com.velsavia.util.BitSet;
import com.velsavia.util.MonitorWorker;

import java.util.List;

import org.jogamp.vecmath.Point3i;

/**
 * Utility class for refining EM tissue classification masks.
 *
 */
class MaskRefiner {

   /** Particle size limit for the class 0 and class 1 particles when pruning. */
   private static final int SMALL_MIN_SIZE = 60;

   /** Particle size limit for the class 2 particles when pruning. */
   private static final int MEDIUM_MIN_SIZE = 100;

   /** Particle size limit for the class 3 particles when filling. */
   private static final int LARGE_MIN_SIZE = 500;

   /**
    * Slice by slice, reassigns to class 3 every particle of class 0 and 1 pixels, or of class 2 pixels,
    * whose boundary pixels all lie outside the mask or in class 3.
    *
    * @param probabilities the class probabilities, as a 2D array. The first index
    *          indexes the class (0..3). The second index indexes the voxel
    *          position in the image. This array is modified in place.
    */
   static void pruneCsf(final float[][] probabilities,
                        final BitSet mask,
                        final int cols,
                        final int rows,
                        final int slices,
                        final MonitorWorker worker) {
      // Voxels are stored slice after slice, so a slice starts at slice * PLANE_SIZE. For example,
      // with 256 x 256 slices, slice 2 starts at 131072.
      final int PLANE_SIZE = cols * rows;
      BitSet wmAndGm = new BitSet(PLANE_SIZE);
      BitSet csfAndCsf = new BitSet(PLANE_SIZE);
      int ii;
      int slicePos;
      int nParticles;
      for (int slice = 0; slice < slices; slice++) {
         if (worker != null)
            worker.checkCancelled("Pruning CSF, slice " + (slice + 1));
         slicePos = slice * PLANE_SIZE;
         // Takes this slice's mask bits. After the flip they mark pixels outside the mask, and
         // class 3 pixels are added below. The set then marks every pixel that is outside the mask
         // or in class 3.
         final BitSet brainMask = mask.get(slicePos, slicePos + PLANE_SIZE);
         // invert, so that the pixels outside the mask are set
         brainMask.flip(0, brainMask.size());
         wmAndGm.clear();
         csfAndCsf.clear();
         ii = 0;
         for (int pos = slicePos; pos < (slice + 1) * PLANE_SIZE; pos++, ii++) {
            // A class wins a pixel only if its probability is above zero and strictly above every
            // other class. On a tie, no class wins and the pixel goes into no set. Classes 0 and 1
            // share csfAndCsf, so their particles are found together.
            if (probabilities[0][pos] > 0.0f &&
                        probabilities[0][pos] > probabilities[1][pos] &&
                        probabilities[0][pos] > probabilities[2][pos] &&
                        probabilities[0][pos] > probabilities[3][pos]) {
               csfAndCsf.set(ii);
            }
            // The ifs are not chained with else. Because the comparisons are strict, at most one
            // of the four tests can pass for a pixel.
            if (probabilities[1][pos] > 0.0f &&
                        probabilities[1][pos] > probabilities[0][pos] &&
                        probabilities[1][pos] > probabilities[2][pos] &&
                        probabilities[1][pos] > probabilities[3][pos]) {
               csfAndCsf.set(ii);
            } if (probabilities[2][pos] > 0.0f &&
                        probabilities[2][pos] > probabilities[0][pos] &&
                        probabilities[2][pos] > probabilities[1][pos] &&
                        probabilities[2][pos] > probabilities[3][pos]) {
               wmAndGm.set(ii);
            } if (probabilities[3][pos] > 0.0f &&
                        probabilities[3][pos] > probabilities[0][pos] &&
                        probabilities[3][pos] > probabilities[1][pos] &&
                        probabilities[3][pos] > probabilities[2][pos]) {
               // Class 3 pixels join the inverted mask, so a boundary pixel in class 3 counts the
               // same as one outside the mask.
               brainMask.set(ii);
            }
         }
         // find particles
         List<Particle2> particles = Particle2.findParticles(csfAndCsf,
                                                                       cols,
                                                                       rows,
                                                                       1,
                                                                       true,
                                                                       Connectivity.EDGE_AND_CORNER,
                                                                       false,
                                                                       SMALL_MIN_SIZE,
                                                                       worker);
         // Class 2 particles are found separately with the larger size limit. Both lists are then
         // tested with the same boundary rule.
         particles.addAll(Particle2.findParticles(wmAndGm,
                                                            cols,
                                                            rows,
                                                            1,
                                                            true,
                                                            Connectivity.EDGE_AND_CORNER,
                                                            false,
                                                            MEDIUM_MIN_SIZE,
                                                            worker));
         // for all particles in the loop, check to see if they should be reassigned
         BitSet particleBitSet = new BitSet(cols * rows);
         nParticles = particles.size();
         for (Particle2 particle : particles) {
            if (worker != null)
               worker.checkCancelled();
            particle.fillBitSet(particleBitSet);
            final int nPixelsOnBoundary = particle.countNeighbours(cols, rows, 1);
            final int nPixelsAdjToBrainMask = particle.countAdjacentIn(brainMask, cols, rows, 1);
            // A particle is reassigned only if every boundary pixel is outside the mask or in
            // class 3. Touching any in-mask pixel of class 0, 1 or 2, or an unassigned one, keeps
            // it.
            if (nPixelsOnBoundary == nPixelsAdjToBrainMask) {
               // all the pixels on the boundary of the particle are outside the mask or in class 3, so set to class 3
               for (Point3i pixel : particle) {
                  // Particle pixels hold in-plane coordinates, so the slice offset is added. For
                  // example, with cols = 256, pixel (10, 3) in slice 2 is at 10 + 768 + 131072 =
                  // 131850.
                  final int pos = pixel.x + pixel.y * cols + slice * PLANE_SIZE;
                  // Makes the pixel a certain class 3. brainMask is not updated, so later
                  // particles in this slice still see these pixels by their old class.
                  probabilities[2][pos] = 0.0f;
                  probabilities[1][pos] = 0.0f;
                  probabilities[0][pos] = 0.0f;
                  probabilities[3][pos] = 1.0f;
               }
            }
         } // particle loop
      } // slice loop
      } // pruneCsf()

   /**
    * Slice by slice, reassigns every particle of class 3 pixels whose boundary pixels all lie in
    * class 0 and/or class 1.
    *
    * @param probabilities the class probabilities, as a 2D array. The first index
    *          indexes the class (0..3). The second index indexes the voxel
    *          position in the image. This array is modified in place.
    */
   static void fillRegions(final float[][] probabilities,
                           final int cols,
                           final int rows,
                           final int slices,
                           final MonitorWorker worker) {
      // Same layout as pruneCsf: slice s starts at s * PLANE_SIZE.
      final int PLANE_SIZE = cols * rows;
      BitSet wm = new BitSet(PLANE_SIZE);
      BitSet csf = new BitSet(PLANE_SIZE);
      BitSet gm = new BitSet(PLANE_SIZE);
      int ii;
      int slicePos;
      for (int slice = 0; slice < slices; slice++) {
         if (worker != null)
            worker.checkCancelled("Filling, slice " + (slice + 1));
         slicePos = slice * PLANE_SIZE;
         wm.clear();
         csf.clear();
         gm.clear();
         int pos = slicePos;
         for (ii = 0; ii < PLANE_SIZE; ii++, pos++) { // set wm, csf and gm bitmaps
            // The chained else-ifs put each pixel in at most one set, with priority class 3, then
            // 0, then 1. Class 3 wins a tie with class 0, and class 0 wins ties with classes 1 and
            // 2. Class 2 pixels go into no set.
            if (probabilities[3][pos] > 0.0f &&
                        probabilities[3][pos] >= probabilities[0][pos] &&
                        probabilities[3][pos] > probabilities[1][pos] &&
                        probabilities[3][pos] > probabilities[2][pos]) {
               wm.set(ii);
            } else if (probabilities[0][pos] > 0.0f &&
                               probabilities[0][pos] >= probabilities[1][pos] &&
                               probabilities[0][pos] >= probabilities[2][pos] &&
                               probabilities[0][pos] >= probabilities[3][pos]) {
               csf.set(ii);
            } else if (probabilities[1][pos] > 0.0f &&
                               probabilities[1][pos] >= probabilities[0][pos] &&
                               probabilities[1][pos] >= probabilities[2][pos] &&
                               probabilities[1][pos] >= probabilities[3][pos]) {
               gm.set(ii);
            }
         } // pos loop
         if (worker != null)
            worker.checkCancelled();
         // find WM particles
         List<Particle2> particles = Particle2.findParticles(wm,
                                                                       cols,
                                                                       rows,
                                                                       1,
                                                                       false,
                                                                       Connectivity.EDGE_AND_CORNER,
                                                                       false,
                                                                       LARGE_MIN_SIZE,
                                                                       worker);
         // for all WM particles in the loop, check to see if they should be filled
         for (Particle2 particle : particles) {
            if (worker != null)
               worker.checkCancelled();
            final int nPixelsOnBoundary = particle.countNeighbours(cols, rows, 1);
            final int nPixelsAdjToCsf = particle.countAdjacentIn(csf, cols, rows, 1);
            final int nPixelsAdjToGm = particle.countAdjacentIn(gm, cols, rows, 1);
            final int nPixelsAdjToCsfOrGm = nPixelsAdjToCsf + nPixelsAdjToGm;
            // Tested in order: all-class-0 boundary, all-class-1 boundary, then a mix of the two.
            // csf and gm never share a pixel, so the sum equals the boundary count only when no
            // boundary pixel is elsewhere. A particle touching class 2, an unassigned pixel or the
            // image edge stays class 3. The csf and gm sets are not updated after a fill.
            if (nPixelsAdjToCsf == nPixelsOnBoundary) {
               // all the pixels on the boundary of the particle are in csf, so set to class 0
               for (Point3i pixel : particle) {
                  // For example, with cols = 256 and slicePos = 131072, pixel (10, 3) maps to
                  // 131072 + 768 + 10 = 131850.
                  final int posn = slicePos + pixel.y * cols + pixel.x;
                  probabilities[3][posn] = 0.0f;
                  probabilities[0][posn] = 1.0f;
                  probabilities[1][posn] = 0.0f;
                  probabilities[2][posn] = 0.0f;
               }
            } else if (nPixelsAdjToGm == nPixelsOnBoundary) {
               // all the pixels on the boundary of the particle are in gm, so set to class 1
               for (Point3i pixel : particle) {
                  final int posn = slicePos + pixel.y * cols + pixel.x;
                  probabilities[3][posn] = 0.0f;
                  probabilities[1][posn] = 1.0f;
                  probabilities[0][posn] = 0.0f;
                  probabilities[2][posn] = 0.0f;
               }
            } else if (nPixelsAdjToCsfOrGm == nPixelsOnBoundary) {
               // all the pixels on the boundary of the particle are in csf or gm,
               // so set to whichever of class 0 and class 1 is the more probable for each one
               for (Point3i pixel : particle) {
                  final int posn = slicePos + pixel.y * cols + pixel.x;
                  // Class 1 must be strictly more probable to win, so a tie goes to class 0. Only
                  // the winner is set to 1.0; the other of classes 0 and 1 keeps its previous
                  // value.
                  if (probabilities[1][posn] > probabilities[0][posn])
                     probabilities[1][posn] = 1.0f;
                  else
                     probabilities[0][posn] = 1.0f;
                  probabilities[3][posn] = 0.0f;
                  probabilities[2][posn] = 0.0f;
               }
            }
         } // WM particle loop
      } // slice loop
   } // fillRegions()

}
