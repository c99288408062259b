package blackboard.plugin;

/**
 * A service of the Blackboard plug-in: what it does when called, and the code that lets the user
 * re-enter the plug-in afterwards.
 */
public abstract class BlackboardService {

    abstract void doAction();

    abstract String getReEntryCode();
}
