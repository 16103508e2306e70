/*
 * Holds one cached search entry for SlotCache: a lock value that confirms the position, a score, a
 * bound, the searched depth and the generation it was written in, read and written only through
 * static accessors that take the slot as an argument.
 */
package unnamed;

public class CacheSlot {
  private int bound;
  private int score;
  private int depth;
  private int lock;
  /**
   * Lets store replace an entry from an earlier generation whatever its depth.
   */
  private int generation;
  public final SlotCache owner;
  public CacheSlot (SlotCache _owner) {
    owner=_owner;
		// A bound of -1 marks the slot as never written, and both lookup and store test it.
		bound=-1;
  }
  public static int getBound(CacheSlot obj) { return obj.bound; }
	public static int getLock(CacheSlot obj) { return obj.lock; }
	public static int getScore(CacheSlot obj) { return obj.score; }
  public static int getDepth(CacheSlot obj) { return obj.depth; }
  public static int getGeneration(CacheSlot obj) { return obj.generation; }
  public static void setLock(CacheSlot obj,int val) { obj.lock=val; }
  public static void setScore(CacheSlot obj,int val) { obj.score=val; }
	public static void setDepth(CacheSlot obj,int val) { obj.depth=val; }
  public static void setBound(CacheSlot obj,int val) { obj.bound=val; }
  public static void setGeneration(CacheSlot obj,int val) { obj.generation=val; }
}
