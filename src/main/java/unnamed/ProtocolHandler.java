package unnamed;

public abstract class ProtocolHandler {
	
	public abstract void handle(int code, int payload, ScriptVm vm);
	
	public void onOpen(final ContainerWidget container) {}
	
	public void onEvent(final ContainerWidget container, int chunkID, int regionID) {}
	
	public void onData(final Object data) {}

	public void onReset() {}
	
	/** builds a key of the form componentID::valueID */
	public static String joinKey(final String componentID, int valueID) {
		
		// String.valueOf makes a null componentID read as "null", e.g. joinKey("a", 7) gives
		// "a::7".
		return (new StringBuffer(String.valueOf(componentID))
			.append("::")
			.append(Integer.toString(valueID))
		).toString();
	}
}
