package gateway.question.xml;

import java.util.ArrayList;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The UIDs of the questions and root groups a course module deployment created (a REST reply).
 */
@XmlRootElement
public class DeployedUids {

	private ArrayList<UUID> questionUids;
	private ArrayList<UUID> rootGroupUids;

	public DeployedUids() {
	}

	public DeployedUids(ArrayList<UUID> questionUids, ArrayList<UUID> rootGroupUids) {
		this.questionUids = questionUids;
		this.rootGroupUids = rootGroupUids;
	}

	public ArrayList<UUID> getQuestionUids() {
		return questionUids;
	}

	public ArrayList<UUID> getRootGroupUids() {
		return rootGroupUids;
	}
}
