/*
 * Draws a titled block of text as a canvas overlay, one line per rowHeight from the controller's
 * menuY down. Marker characters at the start of each line are stripped before drawing. The
 * constructor's style is the default color for every line.
 */
package com.calnozo.jifrac;

class TextLines implements Refreshable {
   
   String[] lines;
   short style;
   private final GameController owner;
 TextLines(final GameController setParams,
        String[] lines, short style) { owner = setParams; this.lines = lines; this.style = style; }
   
 public void refresh() {
   int y = GameController.getMenuY(owner), x, lines_l = lines.length;
   int lheight = owner.rowHeight;
   String s;
   short props = 3, font = 0;
   owner.drawTitle();
   for (int i = 0; i < lines_l; ++i) {
     props = style;
     s = lines[i];
     // leading marker characters set the color, indent or extra spacing
     for (x = 0; s.length() > 0; s = s.substring(1)) {
       switch (s.charAt(0)) {
         case '=': props = 3; continue; // '='
         case '-': props = 7; continue; // '-'
         case '!': y += 3; continue; // '!'
         case '>': x += 8; continue; // '>'
         case 13: /* '\r' */ props = 6; continue;
         case 10: /* '\n' */ props = 8; continue;
       }
       break;
     }
     owner.canvas.drawText(s, x, y, 0, font, props, 1);
     y += lheight;
   }
 }
}
