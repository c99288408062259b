package gateway.question.xml.webResource;

import java.io.Serializable;

/**
 * A web folder or file of a class web site referenced by a course module. Two folders with the
 * same name and uri are the same resource.
 */
public class Folder implements Serializable{

	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String description;
	public String uri;

	public Folder() {
	}

	public Folder(String id, String name, String description, String uri) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.uri = uri;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Folder)) {
			return false;
		}
		Folder f = (Folder) o;
		return (uri == null ? f.uri == null : uri.equals(f.uri))
				&& (name == null ? f.name == null : name.equals(f.name));
	}

	@Override
	public int hashCode() {
		return (uri == null ? 0 : uri.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
	}

}
