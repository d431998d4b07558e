/**
 * Settings GameEngine reads while it initialises: the volume level for each soft-key hand.
 */
public class GameSettings {
	public static final int leftHandedLevel = 50;
	public static final int rightHandedLevel = 50;
}
