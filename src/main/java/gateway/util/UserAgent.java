package gateway.util;

/**
 * What the browser named in a User-Agent header can do in the question editors.
 */
public class UserAgent {

    private final String agent;

    public UserAgent(String userAgentHeader) {
        this.agent = userAgentHeader == null ? "" : userAgentHeader;
    }

    /** The rich text editor runs in every browser but old Safari builds without Chrome. */
    public boolean isCKEditorEnabled() {
        if (agent.contains("Chrome") || !agent.contains("Safari"))
            return true;
        int i = agent.indexOf("Version/");
        if (i < 0)
            return false;
        try {
            return Integer.parseInt(agent.substring(i + 8).split("[^0-9]")[0]) >= 5;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Java applets scripted from the page (LiveConnect) only run in Internet Explorer and Firefox. */
    public boolean isLiveConnectEnabled() {
        return agent.contains("MSIE") || agent.contains("Trident") || agent.contains("Firefox");
    }
}
