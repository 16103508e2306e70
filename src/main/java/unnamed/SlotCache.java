/*
 * A fixed table of 16384 search results indexed by the board's hash, where the board's second
 * hash, stored as the lock, must match for a lookup to hit; store overwrites a slot only under the
 * replacement rule.
 */
package unnamed;

public final class SlotCache {
  private final CacheSlot[] slots=new CacheSlot[0x4000];
  public boolean lookup(Board board,PathNode hit) {
    // The remainder is negative for a negative hash, hence abs: -20000 % 16384 is -3616, giving
    // index 3616.
    int idx=Math.abs(board.zobristHash()%slots.length);
    CacheSlot slot=slots[idx];
    if(((slot==null)||(CacheSlot.getBound(slot)==-1))) return false; 
    if( CacheSlot.getLock(slot)!=board.zobristLockHash()) { 
      return false; 
    }
    hit.score=CacheSlot.getScore(slot);
    hit.bound=CacheSlot.getBound(slot);
    hit.depth=CacheSlot.getDepth(slot);
    return true;
  }
  public void store(Board board,int score,int bound,int depth,int generation) {
   int idx=Math.abs(board.zobristHash()%slots.length);
   if((slots[idx]==null)) { slots[idx]=new CacheSlot(this); }
   // An entry is replaced when empty, no deeper than the new one, or from an earlier generation
   if( (CacheSlot.getBound(slots[idx])==-1)
     ||(CacheSlot.getDepth(slots[idx])<=depth)
     ||(CacheSlot.getGeneration(slots[idx])<generation)) { 
		CacheSlot.setLock(slots[idx],board.zobristLockHash());
    CacheSlot.setScore(slots[idx],score);
	  CacheSlot.setDepth(slots[idx],depth);
	  CacheSlot.setBound(slots[idx],bound);
	  CacheSlot.setGeneration(slots[idx],generation);
    }
  }
}
