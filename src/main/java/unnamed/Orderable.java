/*
 * Contract for objects that compare themselves against another object for ordering.
 */
package unnamed;

public abstract interface Orderable
{
  public abstract int compare(Object paramObject);
}
