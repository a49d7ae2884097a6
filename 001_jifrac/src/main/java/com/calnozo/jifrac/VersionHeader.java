/*
 * Main-menu screen that draws a header and footer around the menu rows. The top row holds the
 * version from the record store at the left and a fixed string drawn across the full width. The
 * bottom depends on showLabels: either a license line with the application's text one row lower,
 * or a single license line in font 4. The menu rows are drawn last by the parent refresh.
 */
package com.calnozo.jifrac;

class VersionHeader extends Menu {
 private final GameController owner;

 VersionHeader(final GameController setParams) { super(setParams.canvas, true); owner = setParams; }

/*	Drawn items:
 *  - version, date
 *  - license lines
 */

 public void refresh() {
   int x=0, y=1+0;
   int width = owner.canvas.width;
   int height = owner.canvas.height;
   int fontName = 1, fontVersion = 0, fontDate = 1;
   int fontOwner = 4;
   int rowHeight = owner.rowHeight;
   int yy = owner.canvas.fontHeight((short)fontDate);
   String version = "v " + RecordStoreUtil.getAppVersion(owner.app); 
   owner.canvas.drawText(version, x, y, 0, (short)fontName, (short)7, 0);
   version = "02Jul03";

   owner.canvas.drawText(version, x, y, width, (short)fontVersion, (short)7, 0);
   if (owner.state.showLabels) {
      // The two-row footer ends one font-1 height above the bottom: the first row is at height -
      // fontHeight(1) - rowHeight, and the second is one rowHeight lower.
      y=height-yy-rowHeight;
      version = Strings.licenseLines[2];
      owner.canvas.drawText(version, 2, y, 0, (short)0, (short)2, 0);
      owner.canvas.drawText(owner.app.text, 0, y+rowHeight, -width, (short)1, (short)3, 0);
   } else {
      y=height-owner.canvas.fontHeight((short)fontOwner)+1;
      owner.canvas.drawText(Strings.licenseLines[1], 0, y, -width, (short)fontOwner, (short)9, 0);
   }
   super.refresh();
 }
}
