package com.tallezo.velrenor.ws.export.element;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of an EZTO export: its title and type, whether it is algorithmic, its state (the
 * serialized question), its tags and the media files it uses.
 */
public class MapleQuestionElement {

	private String title;
	private String customtype;
	private boolean algorithmic;
	private String state;
	private List<TagElement> tags = new ArrayList<TagElement>();
	private List<MediaElement> media = new ArrayList<MediaElement>();

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCustomtype(String customtype) {
		this.customtype = customtype;
	}

	public void setAlgorithmic(boolean algorithmic) {
		this.algorithmic = algorithmic;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void addTag(TagElement tag) {
		tags.add(tag);
	}

	public void addMedia(MediaElement mediaElement) {
		media.add(mediaElement);
	}
}
