package unnamed;

public final class PathNode {
  public int piece;
	public int captured;
	public int from;
	public int to;
	public int type;
	public int score;
	public int bound;
	public int depth;
  public PathNode() {
    reset();
  }
  /**
   * Copies every field, including the search fields (score, bound, depth) that equals and hashCode ignore.
   */
  public PathNode(PathNode rhs) {
    piece=rhs.piece;
	  captured=rhs.captured;
	  from=rhs.from;
	  to=rhs.to;
	  type=rhs.type;
	  score=rhs.score;
	  bound=rhs.bound;
	  depth=rhs.depth;
  }
  /**
   * Only piece, captured, from, to and type count; score, bound and depth are ignored so that lookups can
   * fill them.
   */
  public boolean equals(Object o) {
    if(!(o instanceof PathNode)) return false;
    PathNode r=(PathNode)o;
    if((piece!=r.piece)) return false ;
    if((captured!=r.captured)) return false ;
    if((from!=r.from)) return false ;
    if((to!=r.to)) return false ;
    if((type!=r.type)) return false ;
		return true;
  }
  public int hashCode() {
    int h=17;
    h=37*h+piece;
    h=37*h+captured;
    h=37*h+from;
    h=37*h+to;
    h=37*h+type;
		return h;
  }
  public void reset() {
    piece=0xC;
		captured=0xC;
		from=-1;
		to=-1;
    type=-1;
		score=-1;
		bound=-1;
		depth=-1;
  }
}
