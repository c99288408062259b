package gateway.question.xml;

import gateway.question.xml.webResource.Folder;

import java.util.List;

/**
 * The web folders of a course module split into those found in the class and those missing.
 */
public class WebResourcesSplit {

	private List<Folder> foundWebResources;
	private List<Folder> missingWebResources;

	public WebResourcesSplit(List<Folder> foundWebResources, List<Folder> missingWebResources) {
		this.foundWebResources = foundWebResources;
		this.missingWebResources = missingWebResources;
	}

	public List<Folder> getFoundWebResources() {
		return foundWebResources;
	}

	public List<Folder> getMissingWebResources() {
		return missingWebResources;
	}
}
