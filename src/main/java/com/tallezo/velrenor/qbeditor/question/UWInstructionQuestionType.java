/*
 * Holds the JSON script and the MP3 and Ogg audio values for an HTML5 instruction question, and
 * moves them between a key/value map, a state map and a form bean. setState picks the three values
 * out of the map by key substring, then hands the same map to the parent. getState adds them to
 * the parent's map under fixed keys. setActionFormState copies them into an
 * InlineHtml5UWInstructionForm before the parent fills in the rest.
 */
package com.tallezo.velrenor.qbeditor.question;

import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.qbeditor.struts.action.addquestion.InlineGenericForm;
import com.tallezo.velrenor.qbeditor.struts.action.addquestion.InlineHtml5UWInstructionForm;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An instruction page that uses OpenUW
 * 
 *
 */
public class UWInstructionQuestionType extends Html5QuestionType {

	
	private static final long serialVersionUID = 1L;

    /**
     * The default grading code for this question type.
     */
    public static final String DEFAULT_GRADING_CODE = "1;";

	
    private String mp3audio;
    private String oggAudio;
    private String jsonScript;

    public String getMode() {

        return "Html5uwinstruction";
    }
    
	@Override	
	public void setState(Map<String, String> questionData)
	{   
		
        // Keys are matched with contains, so a prefixed key such as "q1_jsonScript" also matches;
        // if several keys match one value, the last one the iteration reaches wins.
        Set<String> keys = questionData.keySet();		
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String current = iter.next();

			// The else-if order matters: a key containing both "jsonScript" and "mp3Audio" only
			// sets the script.
			if (current.contains("jsonScript")) {				
				setJsonScript(questionData.get(current));
			}
			else if (current.contains("mp3Audio")) {
			 	setMp3Audio(questionData.get(current));			
			}
			else if (current.contains("oggAudio")) {
				setOggAudio(questionData.get(current));
			}
		}		
		// The parent receives the full map, including the three keys already read here.
		super.setState(questionData);
	}	
	

    @Override
    public Map<String, Object> getState() {

        Map<String, Object> m = super.getState();
        
        // These keys contain the substrings setState looks for, so feeding a getState map back
        // into setState restores these three fields.
        m.put("jsonScript", this.jsonScript);
        m.put("mp3Audio", this.mp3audio);
        m.put("oggAudio", this.oggAudio);

        return m;
    }


    public InlineGenericForm setActionFormState() 
    { 
    	InlineHtml5UWInstructionForm bean = new InlineHtml5UWInstructionForm();        
        bean.setJsonScript(this.jsonScript);
        bean.setMp3audio(this.mp3audio);
        bean.setOggAudio(this.oggAudio);
        
        // The parent completes the bean with the common question fields and returns it.
        return super.setActionFormState(bean);

    }
   
   public String getPlaceHolder() 
   {
	   // The URL is built from the gateway server URL on each call.
	   String PLACE_HOLDER = GatewayService.getServerURL() + "/OpenUW/media/images/uwaterloo.png"; 
	   return "<img src=\"" + PLACE_HOLDER +  "\">";
   }

    public String getMp3audio() {
        return mp3audio;
    }

    public void setMp3Audio(String mp3Audio) {
        this.mp3audio = mp3Audio;
    }

    public String getOggAudio() {
        return oggAudio;
    }

    public void setOggAudio(String oggAudio) {
        this.oggAudio = oggAudio;
    }


    public String getJsonScript() {
        return jsonScript;
    }


    public void setJsonScript(String jsonScript) {
        this.jsonScript = jsonScript;
    }

}
