/*
 * A grid cell whose row and column are fixed at construction, while the selected and highlighted
 * flags stay public and changeable; highlighted always starts false.
 */
package com.zenvivio.smartrouter2.topic;

public class GridCell {
   private int row;
   private int column;
   public boolean selected;
   public boolean highlighted;

   public GridCell(int row, int column, boolean selected) {
      this.highlighted = false;
      this.row = row;
      this.column = column;
      this.selected = selected;
   }

   public int getRow() {
      return this.row;
   }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

   public int getColumn() {
      return this.column;
   }
}
