/*
 * Exports the questions named in the comma-separated "uids" request parameter as a zip download
 * made of their media files and an XML manifest. execute needs a session Context and hands the ids
 * to process, which loads the current revision of each question and builds one
 * MapleQuestionElement per question. registerMedia rewrites the Public_Html paths in each
 * question's field text to "EZTO/" names, resolves the matching files with mediaFilesForEntry, and
 * collects their absolute paths in a set shared by every question. If no error was gathered, the
 * response gets zip headers, then the media entries, then manifest.xml. Otherwise the errors are
 * saved on the request and execute forwards to "failure".
 */
package com.tallezo.velrenor.ws.struts.action;

import com.tallezo.velrenor.contentmanager.assignment.struts.action.DisplayQuestionAction;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.qbeditor.beans.DynamicSection;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.ws.export.converter.ClassToStringConverter;
import com.tallezo.velrenor.ws.export.element.EbookElement;
import com.tallezo.velrenor.ws.export.element.MapleContentElement;
import com.tallezo.velrenor.ws.export.element.MapleQuestionElement;
import com.tallezo.velrenor.ws.export.element.MediaElement;
import com.tallezo.velrenor.ws.export.element.TagElement;
import com.thoughtworks.xstream.XStream;

import gateway.ClassConf;
import gateway.question.Blanks;
import gateway.question.DynamicInline;
import gateway.question.Fields;
import gateway.question.Information;
import gateway.question.InformationField;
import gateway.question.NumericQuestion;
import gateway.question.Question;
import gateway.util.ResourceLocator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Holds no instance fields besides the static log and map, so all per-request data moves between
 * methods through parameters.
 */
public class EZTOExportAction extends Action {
	
	protected final static Log log = LogFactory.getLog(EZTOExportAction.class); 
	
	/*
	 *  HashMap that has section numbers as the keys and section names as the values
	 */
	public final static HashMap<String, String> sections;
	static
	{
		// Keys are "chapter.section" strings, so a lookup must use the exact text: "10.1" and
		// "1.10" are different keys. The map is filled once when the class loads.
		sections = new HashMap<String, String>();
		sections.put("1.1", "Why Study Physics?");
		sections.put("1.2", "Working with Numbers");
		sections.put("1.3", "SI Unit System");
		sections.put("1.4", "The Scales of Our World");
		sections.put("1.5", "General Problem-Solving Strategy");
		sections.put("1.6", "Vectors");
		sections.put("2.1", "Introduction to Kinematics");
		sections.put("2.2", "Position Vector, Displacement Vector, and Distance");
		sections.put("2.3", "Velocity Vector, Average Velocity, and Speed");
		sections.put("2.4", "Acceleration Vector");
		sections.put("2.5", "Computer Solutions and Difference Formulas");
		sections.put("2.6", "Finding Displacement and Velocity from Acceleration");
		sections.put("2.7", "Motion with Constant Acceleration");
		sections.put("2.8", "Free Fall");
		sections.put("2.9", "Reducing Motion in More Than One Dimension to One Dimension");
		sections.put("3.1", "Three-Dimensional Coordinate Systems");
		sections.put("3.2", "Velocity and Acceleration in Two or Three Dimensions");
		sections.put("3.3", "Ideal Projectile Motion");
		sections.put("3.4", "Maximum Height and Range of a Projectile");
		sections.put("3.5", "Realistic Projectile Motion");
		sections.put("3.6", "Relative Motion");
		sections.put("4.1", "Types of Forces");
		sections.put("4.2", "Gravitational Force Vector, Weight, and Mass");
		sections.put("4.3", "Net Force");
		sections.put("4.4", "Newton’s Laws");
		sections.put("4.5", "Ropes and Pulleys");
		sections.put("4.6", "Applying Newton’s Laws");
		sections.put("4.7", "Friction Force");
		sections.put("4.8", "Applications of the Friction Force");
		sections.put("5.1", "Energy in Our Daily Lives");
		sections.put("5.2", "Kinetic Energy");
		sections.put("5.3", "Work");
		sections.put("5.4", "Work Done by a Constant Force");
		sections.put("5.5", "Work Done by a Variable Force");
		sections.put("5.6", "Spring Force");
		sections.put("5.7", "Power");
		sections.put("6.1", "Potential Energy");
		sections.put("6.2", "Conservative and Nonconservative Forces");
		sections.put("6.3", "Work and Potential Energy");
		sections.put("6.4", "Potential Energy and Force");
		sections.put("6.5", "Conservation of Mechanical Energy");
		sections.put("6.6", "Work and Energy for the Spring Force");
		sections.put("6.7", "Nonconservative Forces and the Work-Energy Theorem");
		sections.put("6.8", "Potential Energy and Stability");
		sections.put("7.1", "Linear Momentum");
		sections.put("7.2", "Impulse");
		sections.put("7.3", "Conservation of Linear Momentum");
		sections.put("7.4", "Elastic Collisions in One Dimension");
		sections.put("7.5", "Elastic Collisions in Two or Three Dimensions");
		sections.put("7.6", "Totally Inelastic Collisions");
		sections.put("7.7", "Partially Inelastic Collisions");
		sections.put("7.8", "Billiards and Chaos");
		sections.put("8.1", "Center of Mass and Center of Gravity");
		sections.put("8.2", "Center-of-Mass Momentum");
		sections.put("8.3", "Rocket Motion");
		sections.put("8.4", "Calculating the Center of Mass");
		sections.put("9.1", "Polar Coordinates");
		sections.put("9.2", "Angular Coordinates and Angular Displacement");
		sections.put("9.3", "Angular Velocity, Angular Frequency, and Period");
		sections.put("9.4", "Angular and Centripetal Acceleration");
		sections.put("9.5", "Centripetal Force");
		sections.put("9.6", "Circular and Linear Motion");
		sections.put("9.7", "More Examples for Circular Motion");
		sections.put("10.1", "Kinetic Energy of Rotation");
		sections.put("10.2", "Calculation of Moment of Inertia");
		sections.put("10.3", "Rolling without Slipping");
		sections.put("10.4", "Torque");
		sections.put("10.5", "Newton’s Second Law for Rotation");
		sections.put("10.6", "Work Done by a Torque");
		sections.put("10.7", "Angular Momentum");
		sections.put("10.8", "Precession");
		sections.put("10.9", "Quantized Angular Momentum");
		sections.put("11.1", "Equilibrium Conditions");
		sections.put("11.2", "Examples Involving Static Equilibrium");
		sections.put("11.3", "Stability of Structures");
		sections.put("12.1", "Newton’s Law of Gravity");
		sections.put("12.2", "Gravitation near the Surface of the Earth");
		sections.put("12.3", "Gravitation inside the Earth");
		sections.put("12.4", "Gravitational Potential Energy");
		sections.put("12.5", "Kepler’s Laws and Planetary Motion");
		sections.put("12.6", "Satellite Orbits");
		sections.put("12.7", "Dark Matter");
		sections.put("13.1", "Atoms and the Composition of Matter");
		sections.put("13.2", "States of Matter");
		sections.put("13.3", "Tension, Compression, and Shear");
		sections.put("13.4", "Pressure");
		sections.put("13.5", "Archimedes’ Principle");
		sections.put("13.6", "Ideal Fluid Motion");
		sections.put("13.7", "Viscosity");
		sections.put("13.8", "Turbulence and Research Frontiers in Fluid Flow");
		sections.put("14.1", "Simple Harmonic Motion");
		sections.put("14.2", "Pendulum Motion");
		sections.put("14.3", "Work and Energy in Harmonic Oscillations");
		sections.put("14.4", "Damped Harmonic Motion");
		sections.put("14.5", "Forced Harmonic Motion and Resonance");
		sections.put("14.6", "Phase Space");
		sections.put("14.7", "Chaos");
		sections.put("15.1", "Wave Motion");
		sections.put("15.2", "Coupled Oscillators");
		sections.put("15.3", "Mathematical Description of Waves");
		sections.put("15.4", "Derivation of the Wave Equation");
		sections.put("15.5", "Waves in Two- and Three-Dimensional Spaces");
		sections.put("15.6", "Energy, Power, and Intensity of Waves");
		sections.put("15.7", "Superposition Principle and Interference");
		sections.put("15.8", "Standing Waves and Resonance");
		sections.put("15.9", "Research on Waves");
		sections.put("16.1", "Longitudinal Pressure Waves");
		sections.put("16.2", "Sound Intensity");
		sections.put("16.3", "Sound Interference");
		sections.put("16.4", "Doppler Effect");
		sections.put("16.5", "Resonance and Music");
		sections.put("17.1", "Definition of Temperature");
		sections.put("17.2", "Temperature Ranges");
		sections.put("17.3", "Measuring Temperature");
		sections.put("17.4", "Thermal Expansion");
		sections.put("17.5", "Surface Temperature of the Earth");
		sections.put("17.6", "Temperature of the Universe");
		sections.put("18.1", "Definition of Heat");
		sections.put("18.2", "Mechanical Equivalent of Heat");
		sections.put("18.3", "Heat and Work");
		sections.put("18.4", "First Law of Thermodynamics");
		sections.put("18.5", "First Law for Special Processes");
		sections.put("18.6", "Specific Heats of Solids and Fluids");
		sections.put("18.7", "Latent Heat and Phase Transitions");
		sections.put("18.8", "Modes of Thermal Energy Transfer");
		sections.put("19.1", "Empirical Gas Laws");
		sections.put("19.2", "Ideal Gas Law");
		sections.put("19.3", "Equipartition Theorem");
		sections.put("19.4", "Specific Heat of an Ideal Gas");
		sections.put("19.5", "Adiabatic Processes for an Ideal Gas");
		sections.put("19.6", "Kinetic Theory of Gases");
		sections.put("19.7", "Real Gases");
		sections.put("20.1", "Reversible and Irreversible Processes");
		sections.put("20.2", "Engines and Refrigerators");
		sections.put("20.3", "Ideal Engines");
		sections.put("20.4", "Real Engines and Efficiency");
		sections.put("20.5", "The Second Law of Thermodynamics");
		sections.put("20.6", "Entropy");
		sections.put("20.7", "Microscopic Interpretation of Entropy");		
	}
	
	
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception
    {
        String uids = request.getParameter("uids");
        // Consecutive commas count as one delimiter, so "a,,b" yields two ids and no empty entry.
        StringTokenizer t = new StringTokenizer(uids, ",");
        ArrayList<String> quids = new ArrayList<String>();
        while (t.hasMoreTokens()) 
            quids.add(t.nextToken());
        Context ctx;
        // Without a session Context there is no class id to export under, so nothing is written
        // and the "failure" forward is used.
        if ((ctx = Context.getContext(request.getSession())) == null) {
        	return mapping.findForward("failure");
        }
        
        // On success process has already written the zip body to the response, so returning null
        // keeps Struts from forwarding to a page that would write over it.
        if (process(ctx.getCid(),quids, request, response)) {
        	return null;
        }
        return mapping.findForward("failure");
    }
    
    /**
     * Modifies question tolerances for Numeric questions and sub questions of DynInl/Blanks
     * 
     * @param Question q, HttpServletRequest request
     * @return Question q
     * @throws Exception
     */
    private Question modifyNumericQuestionTolerance(Question q,HttpServletRequest request) throws Exception{
		// Set by any of the three branches when at least one numeric grading type is changed, and
		// it controls both the save and the log line at the end.
		boolean modified = false;
		Context ctx;
		// The session Context is used only to supply the class DTO when a changed question is
		// saved.
		ctx = Context.getContext(request.getSession());
    	NumericQuestion nq;

    	if(q instanceof NumericQuestion){
			nq = (NumericQuestion) q;
			
			//Set grading type 3 with a 2% tolerance
			int temp = nq.getGradingType();
			// Grading type 1 is left alone; any other value becomes type 3 with perc "2". For
			// example, a question with type 2 ends up as type 3 with "2" and is then saved.
			if(temp != 1){
				modified = true;
				nq.setGradingType(3);
				nq.setPerc("2");
			}   		

			if(modified) {
				// Saves the changed fields under the same database id, then rebuilds and
				// initializes the question from the returned DTO, so the caller gets the stored
				// state rather than the edited object.
				QuestionDTO dto = Question.saveToDB(nq.getDbId(), new Fields(nq), ctx.getClassDTO());
				q = Question.getQuestion(dto);
				if (q != null)
					q.initialize();									
			}
		}else if( q instanceof DynamicInline){

			DynamicInline dq = (DynamicInline) q;
			
			//Only the first section of the DynamicInline is checked
			DynamicSection s = dq.getSection(0);
			
			//get all questions of the DynamicInline
			Iterator<?> iterator = s.getQuestions().iterator();
			
			Object qi;
			int i;
			Question sq;
			int p;
			
			while(iterator.hasNext()){
				qi = iterator.next();
				
				//get question and check if it is numeric question
				if(qi instanceof Integer){
					// Integer entries in the section are part indexes resolved through getPart,
					// and any other entry type is skipped.
					i = ((Integer) qi).intValue();
					sq = dq.getPart(i);
					if(sq instanceof NumericQuestion){
						
						//Check and set percentage on subquestions of DynInl
						nq = (NumericQuestion) sq;
						p = nq.getGradingType();
						if(p != 1){
							modified = true;
							nq.setGradingType(3);
							nq.setPerc("2");
						}  
					}
				}
			}

			if(modified) {
				// All changed parts are saved together as one write of the whole DynamicInline,
				// not one write per part.
				QuestionDTO dto = Question.saveToDB(dq.getDbId(), new Fields(dq), ctx.getClassDTO());
				q = Question.getQuestion(dto);
				if (q != null)
					q.initialize();									
			}			

		}else if(q instanceof Blanks){
			Blanks bq = (Blanks) q;
			//get all blanks of the Blanks question
			Iterator<?> iterator = bq.getBlanks().iterator();
			
			Object qi;
			int i;
			Question sq;
			int p;
			
			while(iterator.hasNext()){
				qi = iterator.next();
				
				//get question and check if it is numeric question
				if(qi instanceof Integer){
					// Blanks entries are handled the same way: an Integer is a part index, and
					// only NumericQuestion parts are changed.
					i = ((Integer) qi).intValue();
					sq = bq.getPart(i);
					if(sq instanceof NumericQuestion){
						
						//Check and set percentage on subquestions of Blanks
						nq = (NumericQuestion) sq;
						p = nq.getGradingType();
						if(p != 1){
							modified = true;
							nq.setGradingType(3);
							nq.setPerc("2");
						}  
					}
				}
			}

			if(modified) {
				QuestionDTO dto = Question.saveToDB(bq.getDbId(), new Fields(bq), ctx.getClassDTO());
				q = Question.getQuestion(dto);
				if (q != null)
					q.initialize();									
			}			

		}
		
		if(modified)
			System.err.println("Tolerance was set to 2% for question: " + q.getDescription());
    	
		// Questions of any other type come back unchanged and are not saved.
		return q;
    }
       
    public boolean process(Long cid, ArrayList<String> quids, HttpServletRequest request, HttpServletResponse response)
    throws IOException { 
    	 
    	XStream xstream = new XStream();
    	// Shared across all questions, so a file referenced by several questions is zipped only
    	// once.
    	HashSet<String> mediaSet = new HashSet<String>();
    	
    	//Initialize xstream aliases
    	xstream.alias("maplecontent", MapleContentElement.class);
    	// The aliases give the element classes short XML tag names in the manifest.
    	xstream.alias("maplequestion", MapleQuestionElement.class);
    	xstream.alias("media", MediaElement.class);
    	xstream.alias("tag", TagElement.class);
    	xstream.alias("ebook", EbookElement.class);
    	//Create the content element and start adding to it
    	MapleContentElement mapleContent = new MapleContentElement();

    	ActionMessages errors = new ActionMessages();
    	try {
    		/**
    		 * Cycle through list of question ids and fetch each question
    		 * Add questions to the content element
    		 */
    		for (String quid : quids) {
    			// A malformed id makes UUID.fromString throw, which lands in the catch below and
    			// fails the whole export.
    			QuestionDTO dto = ServiceFactory.questionService().getCurrentRevision(UUID.fromString(quid));
    			Question question = Question.getQuestion(dto);
    			
    			if (question != null)
    				question.initialize();									

    			// Only the presence of the "tolerance" parameter is tested; its value is ignored.
    			if (request.getParameter("tolerance") != null) {//test if the given Tolerance requires an adjustment
    				System.out.println("!!!Tolerance adjustment required!!!");
    				question = modifyNumericQuestionTolerance(question,request);
    			}
    			if (question instanceof DynamicInline) {
    				DynamicInline d = (DynamicInline) question;
    				d.normalizeGuidedSolutionSections(1);
    			}
    			
    			// Add Maple question element to content
    			MapleQuestionElement qElement = new MapleQuestionElement();
    			// The element is added before it is filled in, so a failure partway through leaves
    			// a partial element, but the catch then abandons the whole export.
    			mapleContent.getQuestions().add(qElement);
    			
    			//Get Media and Fields and register Fields
    			Fields fields = registerMedia(cid, errors, question, qElement, mediaSet);
    			
    	    	// Collect question info
				qElement.setTitle(question.getDescription(1, "Question #" + question.getID()));
				// This is a default; a custom-type tag found in the loop below replaces it, and
				// when there are several such tags the last one wins.
				qElement.setCustomtype(question.getMode());
				qElement.setAlgorithmic(question.isAlgorithmic());

				// Set the question definition 
				String definition = DisplayQuestionAction.serializeQuestion(fields, false);
				// The JSON wrapper is built by concatenation, with the serialized definition
				// placed between the quotes as it is.
				qElement.setState("{\"questionDefinition\":\"" + definition + "\"}");

				// Add tags
				Information info = question.getInformation();
				ArrayList<InformationField> infoFields = info.getInformationFields();
				for (InformationField field : infoFields) {
					TagElement tag = new TagElement(field);
					if (!tag.isCustomTypeTag())
						qElement.addTag(new TagElement(field));
					else
						qElement.setCustomtype(field.getValue());
				}
    		}
    	} catch (Exception ex) {
			// Any exception from any question aborts the whole export: nothing has been written to
			// the response yet, so only the error is saved.
			ex.printStackTrace();
    		log.debug(String.format("Invalid request received: %s", ex.getMessage()));
    		errors.add("error", new ActionMessage("generic.error.key", ex.getMessage()));
    		saveErrors(request, errors);
    		return false;
    	}

    	// Now that the contents have been added to the document, we can convert it to a String
    	xstream.registerConverter(new ClassToStringConverter());
		// Puts the question elements directly under maplecontent instead of inside a wrapping
		// questions element.
		xstream.addImplicitCollection(MapleContentElement.class, "questions");
    	String manifest = xstream.toXML(mapleContent);

    	// errors can be non-empty here even without an exception, because mediaFilesForEntry adds
    	// an entry for each matched name that is not a regular file.
    	if (errors.isEmpty()) {
    		ZipOutputStream zip = getZipStream(response);
    		// The order matters: the headers are set before any output, then the media entries are
    		// written, and manifest.xml goes last.
    		zipMediaSet(cid, mediaSet, zip);
    		zipManifest(manifest, zip);
    		closeZipStream(zip);
    		return true;
    	}
    	else {
    		saveErrors(request, errors);
    		return false;
    	}
    }

	private void zipMediaSet(Long cid, HashSet<String> mediaSet, ZipOutputStream zip) {
		for (String media : mediaSet) {
			try {
				File mf = new File(media);
				// Paths that no longer resolve to an existing regular file are skipped silently.
				if (mf.isFile() && mf.exists()) {
					// The entry name is the lowercased file name with whitespace removed, the same
					// form used for the media elements and the "EZTO/" rewrite. For example, "Ball
					// A.PNG" becomes "balla.png". Two files that reduce to the same name would
					// give a duplicate entry, which makes putNextEntry throw; the catch below logs
					// it and leaves that file out.
					zip.putNextEntry(new ZipEntry(mf.getName().toLowerCase().replaceAll("\\s", "")));
					BufferedInputStream inf = new BufferedInputStream(new FileInputStream(mf));
					try {
						int b;
						// Copies one byte at a time; the BufferedInputStream keeps this from
						// turning into one disk read per byte.
						while((b = inf.read()) != -1)
							zip.write(b);
					} finally {
						inf.close();
					}
					zip.flush();
					zip.closeEntry();
				}
			}
			catch (Exception e) {
				// Each file has its own try, so one unreadable file is logged and the remaining
				// files are still zipped.
				log.error(e.getMessage());
			}
		}
	} 
	
	private ArrayList<String> mediaFilesForEntry(Long cid, ActionMessages errors, String media) {
		ArrayList<String> list = new ArrayList<String>();
		ClassConf cc = SystemConf.getClassConf(cid);
		try {
			// The media path is made relative to the class's public HTML URL, and spaces are
			// encoded as %20 so the URI can be parsed.
			media = media.replace("web_folders/", "");
			URI uri = new URI(cc.getPublicHtmlURL() + media.replace(" ", "%20"));
			File mf = ResourceLocator.getFileByURI(uri);
			// The file name is a mask that may contain ".*" wildcards standing for variable names;
			// everything else in it is matched literally.
			final String fname = quoteMask(mf.getName());

			File fdir = new File(mf.getParent());
			FilenameFilter ff = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// String.matches needs the whole name to match. For example, the mask
					// "img_.*.png" matches "img_3.png" but not "img_3.png.bak".
					return name.matches(fname);
				}
			};
			String [] fnames = fdir.list(ff);
			// No match, or a directory that cannot be listed, gives an empty list and adds no
			// error.
			if (fnames == null || fnames.length == 0)
				return list;

			for (int i = 0; i < fnames.length; i++) {
				File ft = new File(fdir, fnames[i]);
				if (!ft.isFile()) {
					// The heading is added only while errors is still empty, so it appears once,
					// before the first missing path, across all questions in the request.
					if (errors.isEmpty())
						errors.add("error", new ActionMessage("generic.error.key", "<strong><u><font color='red'><center>Error exporting questions for EZTest</center><br>Missing files:</font></u></strong><br><br>"));
					errors.add("error", new ActionMessage("generic.error.key", ft.getAbsolutePath()));
					System.out.println(ft.getAbsolutePath() + " is not a file");
				} else {
					list.add(ft.getAbsolutePath());
				}
			}
		}
		catch (Exception e) {
			// Any failure while resolving the path is only logged; whatever was collected so far
			// is returned and no error message is added.
			log.error(e.getMessage());
		}
		return list;
	}
	
	private static String quoteMask(String mask) {
		// The -1 limit keeps trailing empty parts, so a trailing wildcard survives: "a.*" splits
		// to ["a",""] and gives "\Qa\E.*".
		String[] parts = mask.split("\\.\\*", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(".*");
			// An empty part adds no quoting, so "a.*.*b" gives "\Qa\E.*.*\Qb\E".
			if (parts[i].length() > 0)
				sb.append(Pattern.quote(parts[i]));
		}
		return sb.toString();
	}

	private ZipOutputStream getZipStream(HttpServletResponse response) throws IOException {
		// The date in the download name comes from the server clock in its default time zone, for
		// example ezto_ followed by the eight-digit date.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		response.setHeader("Content-disposition", "attachment; filename=\"ezto_" 
				+ df.format(new Date()) + ".zip\"");
		response.setHeader("Content-Type", "application/zip");

		// The headers are set before the output stream is taken, because they cannot change once
		// the body starts to be sent.
		return new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()));
	}

	private void closeZipStream(ZipOutputStream zip) throws IOException {
		if (zip != null) {
			zip.flush();
			// Closing finishes the archive by writing its central directory, which a zip reader
			// needs to open the file, and it also closes the response stream.
			zip.close();
		}
	}

	private void zipManifest(String manifest, ZipOutputStream zip) {
		PrintStream pout = null;
		try {
			zip.putNextEntry(new ZipEntry("manifest.xml"));
			// The PrintStream is never closed, because closing it would close the zip stream
			// before closeZipStream runs. It writes with the platform default charset.
			pout = new PrintStream(zip);
			pout.println(manifest);
			pout.flush();
			// Cleared after the flush so that the finally block does not flush a second time on
			// the success path.
			pout = null;
			zip.flush();
			zip.closeEntry();
		}
		catch (Exception e) {
			// Failures here are only printed, so process still returns true even if the manifest
			// entry is incomplete.
			e.printStackTrace();
		} finally {
			try {
				if (pout != null)
					pout.flush();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/*
	 * Takes all Media paths in the question fields and registers it for later replacement 
	 */
	private Fields registerMedia(Long cid, ActionMessages errors, Question question, MapleQuestionElement element, HashSet<String> set) {
		
		// Each value in these fields is cast to String; a value of any other type throws, and
		// process's catch turns that into a failed export.
		Fields fields = new Fields(question);
		// Tracks masks already looked up for this question, so a repeated reference neither
		// triggers another lookup nor adds a duplicate media element.
		HashSet<String> tempSet = new HashSet<String>();
		Set<Map.Entry<Object, Object>> entries = fields.entrySet();
		String text = ""; //Initialize the text variable. This will store the question text
		
		for (Iterator<Map.Entry<Object, Object>> iterator = entries.iterator(); iterator.hasNext();) 
		{
			Map.Entry<Object, Object> entry = iterator.next();	
			text = (String) entry.getValue();
			// The groups are: 1, an opening quote, "=" or the start of the text; 2, the path
			// before Public_Html; 3, the path after it up to the last slash; 4, the file name; 5,
			// a closing quote, "@" or the end of the text. For example,
			// src="/x/Public_Html/img/Ball A.png" becomes src="EZTO/balla.png", and the file is
			// looked up as "/img/Ball A.png".
			Pattern p = Pattern.compile("([\"'=]|\\A)([^\"'>]*/)Public_Html([^\"'>]*/)([^\"'>/]*)[\\s]*([\"'@]|\\z)");
			String varNamePattern = "\\$[\\{]*[a-zA-Z0-9_]{1,}[\\}]*"; //Regex pattern matches variable names such as $name or ${name}
			String dollarPattern = "\\$"; //Regex pattern matches $. Will be used to escape $ characters in media file names
			String starPattern = ".\\*"; //Replacement that turns variable names into .* wildcards in the file masks
			String dollarEscapedPattern = "\\\\\\$";
			Matcher m = p.matcher(text);
			StringBuffer buffer = new StringBuffer("");
			while (m.find()) {
				/*
				 * Note:
				 * stringForQuestion removes whitespace, escapes $ and lowercases the file name
				 * stringWithFileMask removes whitespace, changes variable names into .* and lowercases the file name
				 * originalNameWithFileMask changes variable names into .* but keeps whitespace and case
				 */
				String stringForQuestion = m.group(4).replaceAll("\\s", "").replaceAll(dollarPattern, dollarEscapedPattern).toLowerCase();
				// The lowercased, whitespace-free mask is only the key for removing duplicates;
				// the lookup itself uses the name with its original case and spaces.
				String stringWithFileMask = m.group(4).replaceAll("\\s", "").replaceAll(varNamePattern, starPattern).toLowerCase(); 
				String originalNameWithFileMask = m.group(4).replaceAll(varNamePattern, starPattern);
				// Groups 2 and 3 are dropped, so every media reference is flattened to "EZTO/"
				// plus the file name, which is the name it gets inside the zip.
				m.appendReplacement(
						buffer,
						m.group(1) + "EZTO/" + stringForQuestion
								+ m.group(5));
				
				// Masks that differ only in case or whitespace share one key, so only the first of
				// them is looked up.
				if (tempSet.add(stringWithFileMask)) {
					ArrayList<String> flist = mediaFilesForEntry(cid, errors, m.group(3) + originalNameWithFileMask);
					if (!flist.isEmpty()) {
						for (String fpath : flist) {
							// The shared set removes duplicate paths across questions, while each
							// question still lists its own media elements.
							set.add(fpath);
							MediaElement mediaElement = new MediaElement();
							mediaElement.setValue(new File(fpath).getName().replaceAll("\\s", "").toLowerCase());
							element.addMedia(mediaElement);
						}
					}
				}
			}
			// appendTail copies the text after the last match, so field text without any
			// Public_Html path is stored again unchanged.
			m.appendTail(buffer);
			text = buffer.toString();//text is saved after replacement operations are applied to it.
			entry.setValue(text);	 //save the new field value after Media path replacement 
		}
		return fields;
	}

}
