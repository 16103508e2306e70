/*
 * Base for handlers that take integer commands with a script VM; only handle is required, and the
 * hooks default to doing nothing.
 */
package unnamed;

public abstract class ProtocolHandler {
	
	public abstract void handle(int code, int payload, ScriptVm vm);
	
	public void onRelease(final ContainerWidget container) {}
	
	public void onLoad(final ContainerWidget container, int offsetX, int offsetY) {}
	
	public void onPaint(final Object graphics) {}

	public void onReset() {}
	
	/** builds a key of the form componentID::valueID */
	public static String joinKey(final String componentID, int valueID) {
		
		// String.valueOf turns a null componentID into "null".
		return (new StringBuffer(String.valueOf(componentID))
			.append("::")
			.append(Integer.toString(valueID))
		).toString();
	}
}
