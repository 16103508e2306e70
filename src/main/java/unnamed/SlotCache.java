package unnamed;

public final class SlotCache {
  private final CacheSlot[] slots=new CacheSlot[0x4000];
  /**
   * Both hash values are read through the slot's swapped accessors, so the check field and the
   * three listener fields only match what store wrote through the same crossed setters.
   */
  public boolean lookup(Board board,PathNode listener) {
    // The remainder is taken before Math.abs, so a negative hash still maps into 0 to 0x3FFF.
    int idx=Math.abs(board.zobristHash()%slots.length);
    CacheSlot slot=slots[idx];
    if(((slot==null)||(CacheSlot.getRow(slot)==-1))) return false; 
    if( CacheSlot.getCol(slot)!=board.zobristLockHash()) { 
      return false; 
    }
    listener.prevCol=CacheSlot.getCost(slot);
    listener.prevRow=CacheSlot.getRow(slot);
    listener.prevDir=CacheSlot.getKey(slot);
    return true;
  }
  public void store(Board board,int col,int row,int cost,int depth) {
   int idx=Math.abs(board.zobristHash()%slots.length);
   if((slots[idx]==null)) { slots[idx]=new CacheSlot(this); }
   // A valid entry is kept when its stored value exceeds the new one and it is at least as deep
   if( (CacheSlot.getRow(slots[idx])==-1)
     ||(CacheSlot.getKey(slots[idx])<=cost)
     ||(CacheSlot.getDepth(slots[idx])<depth)) { 
		CacheSlot.setKey(slots[idx],board.zobristLockHash());
    CacheSlot.setCol(slots[idx],col);
	  CacheSlot.setCost(slots[idx],cost);
	  CacheSlot.setRow(slots[idx],row);
	  CacheSlot.setDepth(slots[idx],depth);
    }
  }
}
