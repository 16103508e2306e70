/*
 * Orders generated moves by how often each from-to pair was recorded for a side, using one shared
 * instance whose counts build up through recordVisit until reset.
 */
package unnamed;

public final class PathCostSorter {
  private static final PathCostSorter INSTANCE=new PathCostSorter();
  /**
   * There are two tables, one per side. from and to must be within 0 to 63.
   */
  private int[][][] counts=new int[0x2][0x40][0x40];
  private int[][] costs;
  private PathCostSorter() { 
    
  }
  public static PathCostSorter getInstance() {
    return INSTANCE;
  }
  public void sortPath(MoveGenerator gen,int side) {
    costs=counts[side];
		gen.allMoves=sortByCost(gen.allMoves);
  }
  public void recordVisit(int side,PathNode node) { 
    counts[side][node.from][node.to]++;
  }
  public void reset() {
    for(int i=(0);i<2;i++)
			for(int j=(0);j<0x40;j++)
				for(int k=(0);k<0x40;k++) counts[i][j][k]=0;
  }
  /**
   * Bubble sort in place that stops after a pass with no swap; it swaps only on a strictly lower
   * count, so counts 2, 5, 1 end as 5, 2, 1 and ties keep their order.
   */
  private PathNode[] sortByCost(PathNode[] nodes) {
    int n=nodes.length;
    while(--n>=0) {
      boolean swapped=false;
      for(int i=(0);i<n;i++) {
        if(isCheaper(nodes[i],nodes[i+1])) {
            PathNode move=nodes[i];
						nodes[i]=nodes[i+1];
						nodes[i+1]=move;
						swapped=true;
          }
        }
      if(!swapped) return nodes;
    }
    return nodes;
  }
  private boolean isCheaper(PathNode move1,PathNode move2) {
    if(costs[move1.from][move1.to] < costs[move2.from][move2.to])
      return true;
    return false;
  }
}
