/*
 * Tracks a named value with a reference count and a count of registration references. get maps the
 * unset sentinel to null, and hasUnlocked reports whether references exceed registrations.
 */
package unnamed;

public final class Counter {
	
	public static final Object unset = new Object();

	public final String name;

	public Object value;
	
	private int refCount;
	private int lockCount;


	public Counter(String name) {
		this.name = name;
	}

	public Object get() {
		return (value != unset) ? value : null;
	}

	public int increment(boolean registration) {
		if (registration) {
			++lockCount;
		}
		return refCount++;
	}

	public int decrement(boolean registration) {
		if (registration) {
			--lockCount;
		}
		return --refCount;
	}

	public boolean hasUnlocked() {
		return (refCount > lockCount);
	}
	
}
