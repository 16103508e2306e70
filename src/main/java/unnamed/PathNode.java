package unnamed;

public final class PathNode {
  public int width;
	public int height;
	public int col;
	public int row;
	public int cost;
	public int prevCol;
	public int prevRow;
	public int prevDir;
  public PathNode() {
    reset();
  }
  /**
   * Copies every field, including the prev fields that equals and hashCode ignore.
   */
  public PathNode(PathNode rhs) {
    width=rhs.width;
	  height=rhs.height;
	  col=rhs.col;
	  row=rhs.row;
	  cost=rhs.cost;
	  prevCol=rhs.prevCol;
	  prevRow=rhs.prevRow;
	  prevDir=rhs.prevDir;
  }
  /**
   * Only width, height, col, row and cost count; the prev fields are ignored so that lookups can
   * fill them.
   */
  public boolean equals(Object o) {
    if(!(o instanceof PathNode)) return false;
    PathNode r=(PathNode)o;
    if((width!=r.width)) return false ;
    if((height!=r.height)) return false ;
    if((col!=r.col)) return false ;
    if((row!=r.row)) return false ;
    if((cost!=r.cost)) return false ;
		return true;
  }
  public int hashCode() {
    int h=17;
    h=37*h+width;
    h=37*h+height;
    h=37*h+col;
    h=37*h+row;
    h=37*h+cost;
		return h;
  }
  public void reset() {
    width=0xC;
		height=0xC;
		col=-1;
		row=-1;
    cost=-1;
		prevCol=-1;
		prevRow=-1;
		prevDir=-1;
  }
}
