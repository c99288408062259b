package com.tallezo.velrenor.qbeditor.struts.action.addquestion;

/**
 * The editor form of an instruction page part: its script and its audio files.
 */
public class InlineHtml5UWInstructionForm extends InlineGenericForm {

	private static final long serialVersionUID = 1L;

	private String jsonScript;
	private String mp3audio;
	private String oggAudio;

	public String getJsonScript() { return jsonScript; }
	public void setJsonScript(String jsonScript) { this.jsonScript = jsonScript; }
	public String getMp3audio() { return mp3audio; }
	public void setMp3audio(String mp3audio) { this.mp3audio = mp3audio; }
	public String getOggAudio() { return oggAudio; }
	public void setOggAudio(String oggAudio) { this.oggAudio = oggAudio; }
}
