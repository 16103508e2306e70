/*
 * Only insertSorted can add, because addElement and this class's insertElementAt throw
 * ClassCastException.
 */
package unnamed;

import java.util.Vector;

public class SortedVector extends Vector {
  public SortedVector() {
    super();
  }
  public void addElement(Object ob) {
    { throw new ClassCastException(); }
  }
  // Binary search for the insertion point, then insert
  public void insertSorted(Orderable object) {
    int high=super.size()-1;
    int low=0;
    int count=0;
    int i=0;
    boolean found=false;
    // For [1,3,5] and 4: i=1 gives low=i=2, i=2 gives high=1, so 4 goes in at 2; an equal element
    // gets the new one before it.
    while(((low <= high)&&(found==false))) {
      i=(low+high)/2;
      int r=object.compare(super.elementAt(i));
      if((r < 0)) { high=i-1; } 
      else if((r > 0)) { low=i+1;i=low; } 
      else { found=true; }
    }
    super.insertElementAt(object,i);
  }
  public void insertElementAt(Object ob,int pos) {
    addElement(ob);
  }
}
