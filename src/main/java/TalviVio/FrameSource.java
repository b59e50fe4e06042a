/*
 * Holds one frame read from a SmartType document: the TIFF entry name, its stacking index, crop
 * and placement values, and the decoded image, with toString for debug output.
 */
package TalviVio;

import ij.ImagePlus;

/** Class to aid TIF decoding within a SmartType KT prepared object */
class FrameSource {

  String filename;
  /**
   * Index at which the opener inserts this frame into its frame list.
   */
  int stackHeight;
  int roiX;
  int roiY;
  int roiWidth;
  int roiHeight;
  int posX;
  int posY;
  ImagePlus image;
  final SmartTypeDocumentOpener owner;

  FrameSource(final SmartTypeDocumentOpener owner) {
    this.owner = owner;
    this.filename = null;
    this.stackHeight = 0;
    this.roiX = 0;
    this.roiY = 0;
    this.roiWidth = 0;
    this.roiHeight = 0;
    this.posX = 0;
    this.posY = 0;
    this.image = null;
  }

  @Override
  public String toString() {
    return "FrameSource[stackheight=" + stackHeight
      + " roix=" + roiX
      + " roiy=" + roiY
      + " roiwidth=" + roiWidth
      + " roiheight=" + roiHeight
      + " posx=" + posX
      + " posy=" + posY
      + "]";
  }
}
